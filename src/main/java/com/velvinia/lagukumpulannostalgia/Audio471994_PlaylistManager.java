package com.velvinia.lagukumpulannostalgia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velvinia.lagukumpulannostalgia.Playlist.PlaylistExpander;
import com.velvinia.lagukumpulannostalgia.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a worker thread. Status is kept in a field and also in shared
 * preferences, so other components can read it through the static helpers without binding to the
 * service.
 */
public class Audio471994_PlaylistManager extends IntentService {
	public Audio471994_PlaylistManager() {
		super("Audio471994_PlaylistManager");
	}
	public static final String ACTION_PREFIX = "com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager.";
	
	// prefix of intent extra keys
	private static final String EXTRA_PREFIX = "com.velvinia.lagukumpulannostalgia.PlaylistManager.";
	
	// shared preferences file name
	private static final String PREFERENCES_NAME = "com.velvinia.lagukumpulannostalgia.Audio471994.PlaylistManager";
	
	/*
	 *	public static constants
	 */
	// broadcast actions
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// public intent actions
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// miscellaneous
	public static final String STATUS = "STATUS";
	
	/*
	 * 	private instances variables
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three fields are volatile because the worker thread (onHandleIntent) and the main
	 * thread (onStartCommand, onDestroy) each read what the other writes.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * create new service intent for loading specified playlist
	 * 
	 * @param context - context
	 * @param filename - playlist filename
	 * @return - loader service intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio471994_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 => no staleness check
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * send broadcast that the playlist was saved
	 * 
	 * @param filename - file saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * broadcast status error to interested components
	 * 
	 * @param filename - file being loaded - or null if none
	 * @param playlistId - ID of current playlist or null if unknown
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as an enum name, so receivers can parse it back with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * get reference to current playlist
	 * 
	 * @return - playlist or null if not loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * ***********************************************************
	 * 
	 * 		STATIC METHODS
	 * 
	 * ***********************************************************
	 */

	/**
	 * utility method to test if there is a track expansion in progress
	 * 
	 * @param context - context of caller
	 * @return - true if expansion is running, false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, which keeps the last value written even after the service
		// has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * utility method to test if there is a load in progress
	 * note: include expansion states since load may have proceeded
	 * directly to expansion
	 * 
	 * @param context - context of caller
	 * @return - true if loading is running, false if not
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * utility method to test if there is a save (or expansion) in progress
	 * 
	 * @param context - context of caller
	 * @return - true if saving or expansion is running, false if not
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * read last status
	 * 
	 * @param context - context of invoking component
	 * @return - playlist status from shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(STATUS)) {
			// The stored string must match a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException; renaming a constant breaks values stored earlier.
			status = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * set reference to current playlist (used to inject new instance)
	 * 
	 * @param playlist - reference to new playlist instance
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * read playlist file
	 * 
	 * @param filename - file to load
	 * @param maxAge - maximum file age milliseconds (0 => no age check)
	 * @return - playlist instance or null if unable to load
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before open, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// The file is read only when open leaves the loader neither cancelled nor failed;
				// otherwise the playlist stays null and the status stays as the caller set it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					// Example with maxAge 86400000: a file modified 2 hours ago has age 7200000
					// and is read; one modified 25 hours ago has age 90000000 and is STALE. A
					// negative age (a future timestamp) is STALE unless maxAge <= 0.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/*
	 * ***********************************************************
	 * 
	 * 		pseudo-override service methods
	 * 
	 * ***********************************************************
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		// setup broadcasters
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is not cancelled while saving, so a write in progress is allowed to finish.
	 */
	@Override
	public void onDestroy() {
		/*
		 *	attempt to stop any loading/expanding files
		 */
        // ensure loading operations are cancelled ...
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
        
        // ensure expansion operation is cancelled ...
        if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
        
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		/*
		 *	if intent has action, invoke action-related processing ...
		 */
		if (intent != null) {
			String action = intent.getAction();
			/*
			 *	if intent is to load playlist, proceed ...
			 */
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// start playlist background loader
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked after loading returns and wins over a successful
					// read: the loaded playlist is discarded and CANCELLED_LOADING is broadcast.
					playlist = loadPlaylist(filename, maxAgeMillis);
					/*
					 *  broadcast intent to send with broadcast manager, if success
					 *  otherwise use broadcast manager to send error
					 */
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// playlist could not be loaded
						Intent playlistIntent = new Intent();
						// prepare intent
						playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is NOT_FOUND, STALE, ERROR_LOADING or still
						// LOADING, depending on how loadPlaylist ended.
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistIntent);
					} else {
						// build intent
						Intent playlistIntent = new Intent();
						// prepare intent
						playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
						// currentPlaylist is assigned before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// save loaded playlist reference
						currentPlaylist = playlist;
						// add data to intent
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// launch new intent
						broadcastManager.sendBroadcast(playlistIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// get parent Playlist
				Playlist parent = currentPlaylist;
				// Stays empty when there is no parent; the no-parent branch broadcasts a null id
				// instead.
				String parentPlaylistId = "";
				if (parent != null) {
					parentPlaylistId = parent.id;
					// get resources ...
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// check if cancelled after parent loaded
					if (cancelled) {
						// This covers a cancel that arrived before the expander was built; no
						// tracks are read.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					} else {
						// run with it ...
						// get resources
						Resources resources = getResources();
						if (resources != null) {
							// prepare new expander
							expander = new PlaylistExpander(parent.id, parent.folder);
							// if new expander
							if (expander != null) {
								// load track resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// set up expander playlist data
								expander.name = parent.name;
								expander.type = parent.type;
								expander.description = parent.description;
								expander.source = parent.source;
								// build track array from resources
								playlist = expander.setTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// check if cancelled during expansion
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist; currentPlaylist is
							// replaced with it only afterwards.
							AudioService.onPlaylistExpanded(playlist);
							/*
							 *	broadcast expanded playlist with broadcast manager
							 */
							// build intent
							Intent playlistIntent = new Intent();
							// prepare intent
							playlistIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// save expanded playlist reference
							currentPlaylist = playlist;
							// add data to intent
							playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// launch new intent
							broadcastManager.sendBroadcast(playlistIntent);
							// Saving runs after the EXPANDED broadcast. It overwrites the status
							// with SAVING and then SAVED or ERROR_SAVING, and replaces loader.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						} else {
							// broadcast expander error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, parentPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, ERROR_SAVING is broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
	 * another intent is still being handled. The flag is only ever set here, so it stays true for
	 * the life of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check if cancel request
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
	        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
	        if (expander != null)
	        	expander.cancel();
	        stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * write playlist to file, either on save request
	 * or after expanding
	 * 
	 * @param playlist - playlist to write
	 * @param filename - file to write to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure falls through to the ERROR_SAVING broadcast at the end: a null playlist, a
		// null or empty filename, or an IOException. Only success returns early.
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing loader here means onDestroy sees status SAVING and leaves this write
				// running.
				loader = new PlaylistLoader(playlist);
				if (loader == null)
					return;
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * save current status to shared preferences
	 * 
	 * @param status - save status value
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first for this instance and then persisted for readers in other
		// components.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * write status to shared preferences
	 * 
	 * @param key - preferences key
	 * @param status - status at the time information obtained
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}
}
