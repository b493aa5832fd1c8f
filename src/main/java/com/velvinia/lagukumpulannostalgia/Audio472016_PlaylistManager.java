/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and accepts it only if it is young enough, EXPAND rebuilds the current playlist
 * with tracks taken from string-array resources and may then save it, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and the isLoadingOrExpanding
 * style helpers. Each outcome is sent as a local broadcast. The loaded or expanded playlist is
 * kept in a static field shared with callers and handed to AudioService. CANCEL is acted on in
 * onStartCommand on the main thread.
 */
package com.velvinia.lagukumpulannostalgia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread
 * and reports the outcome through local broadcasts.
 */
public class Audio472016_PlaylistManager extends IntentService {
	/**
	 * Used for both the action names and the broadcast names, so receivers can filter on the
	 * prefix that getActionPrefix returns.
	 */
	private static final String ACTION_PREFIX = "com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager.";
	// the extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.velvinia.lagukumpulannostalgia.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives a service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader or expander of the current job, replaced at each load, save or expand, so
	 * onStartCommand and onDestroy can cancel whichever is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// local broadcasts of the playlist status
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio472016_PlaylistManager () {
		super ("Audio472016_PlaylistManager");
	} // Audio472016_PlaylistManager ()
	
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is, instead of the
	 * one-day limit onHandleIntent uses when the extra is missing.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent (ACTION_LOAD,
					   null,
					   context,
					   Audio472016_PlaylistManager.class);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	} // static createLoadIntent
	
	/**
	 * Returns the playlist only when the file opened without cancel or failure and passes the age
	 * check; otherwise returns null with the reason in status (STALE, NOT_FOUND or ERROR_LOADING),
	 * or with status left at LOADING if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist (String filename,
								   long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader ();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis ();
				loader.open (this,
							 filename);
				if (!loader.isCancelled () &&
					!loader.hasFailed ()) {
					// now is taken before open(), so the age is measured from the moment loading
					// began, e.g. lastModified 5000 ms before now gives age 5000.
					long age = now - loader.lastModified;
					// a maximum age of zero or less accepts any age
					if ( (maxAgeMillisecs <= 0l) ||
						 (age >= 0l && age <= maxAgeMillisecs) ) {
						playlist = loader.readPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded (playlist);
					} else {
						// For example an age of 6000 with a limit of 5000 lands here; the caller
						// then sends BROADCAST_NOT_LOADED carrying STALE.
						setStatus (PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file gets its own status, so receivers can tell it apart from other
				// read errors.
				setStatus (PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	} // loadPlaylist
	
	/**
	 * Writes the playlist through a loader built from it and sends BROADCAST_SAVED on success. Any
	 * failure, including a null playlist or a null or empty filename, ends in ERROR_SAVING and a
	 * BROADCAST_ERROR with the filename but no playlist id.
	 */
	private void savePlaylist (Playlist playlist,
							   String filename) {
		boolean ok = false;
		if (playlist != null &&
			filename != null &&
			!("".equals (filename))) {
			setStatus (PlaylistStatus.SAVING);
			// Putting the writer in the loader field lets a CANCEL reach it, while onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write (this,
							 filename);
				setStatus (PlaylistStatus.SAVED);
				broadcastSaved (filename);
				ok = true;
			} catch (IOException ioe) {
				ioe.printStackTrace ();
			}
		}
		if (!ok) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename,
							null);
		}
	} // savePlaylist
	
	private void broadcastSaved (String filename) {
			Intent broadcastIntent = new Intent ();
			broadcastIntent.setAction (BROADCAST_SAVED);
			broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra (EXTRA_FILENAME,
									  filename);
			broadcastManager.sendBroadcast (broadcastIntent);
	} // broadcastSaved
	
	/**
	 * Either identifier may be null and is then left out; the status extra tells receivers why the
	 * operation ended.
	 */
	private void broadcastError (String filename,
								 String playlistId) {
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (BROADCAST_ERROR);
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra (EXTRA_STATUS,
								  status.name ());
		if (filename != null) {
			broadcastIntent.putExtra (EXTRA_FILENAME,
									  filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra (EXTRA_PLAYLIST_ID,
									  playlistId);
		}
		broadcastManager.sendBroadcast (broadcastIntent);
	} // broadcastError
	
	/**
	 * Each status change is persisted at once with commit, so readStatus in another component sees
	 * it even after this service is gone.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		saveStatus ("STATUS", status);
	} // setStatus
	
	private void saveStatus (String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences ("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null) {
				editor.putString (key, status.name ());
				editor.commit ();
			}
		}
	} // saveStatus
	
	/**
	 * Returns UNKNOWN when no status has been saved yet; otherwise parses the stored enum name.
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences ("com.velvinia.lagukumpulannostalgia.Audio472016.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains ("STATUS")) {
			status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
		}
		return status;
	} // readStatus
	
	/**
	 * These checks read shared preferences rather than the field, so they work from any context
	 * with no running service instance.
	 */
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		boolean active = false;
		PlaylistStatus status = readStatus (context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			active = true;
		}
		return active;
	} // isLoadingOrExpanding
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		boolean active = false;
		PlaylistStatus status = readStatus (context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			active = true;
		}
		return active;
	} // isSavingOrExpanding
	
	static boolean isExpanding (ContextWrapper context) {
		boolean active = false;
		PlaylistStatus status = readStatus (context);
		if (status == PlaylistStatus.EXPANDING) {
			active = true;
		}
		return active;
	} // isExpanding
	
	static void setCurrentPlaylist (Playlist currentPlaylist) {
		Audio472016_PlaylistManager.currentPlaylist = currentPlaylist;
	} // setCurrentPlaylist
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	} // getCurrentPlaylist
	
	@Override
	public void onCreate () {
		super.onCreate ();
		broadcastManager = LocalBroadcastManager.getInstance (this);
	} // onCreate
	
	@Override
	public void onDestroy () {
		// A pending or running load is stopped when the service goes away, but a loader used for
		// saving is left to finish.
		if (status != PlaylistStatus.SAVING &&
			loader != null) {
			if (loader.isRunning () || loader.isPending ()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null &&
			(expander.isRunning () || expander.isPending ( ))) {
			expander.cancel ();
		}
		super.onDestroy ();
	} // onDestroy
	
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction ();
			if (ACTION_LOAD.equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				// A missing extra means a one-day limit.
				final long maxAgeMillisecs = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS,
																  DateUtils.DAY_IN_MILLIS);
				if (filename != null &&
					!("".equals (filename))) {
					Playlist playlist = loadPlaylist (filename,
													  maxAgeMillisecs);
					// Any one of the three flags counts as cancelled, including the expander
					// field, so the load is reported as CANCELLED_LOADING even if a playlist was
					// read.
					if (cancelled || (loader != null &&
									  loader.isCancelled ()) ||
						(expander != null &&
						 expander.isCancelled ())
					    ) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename,
										null);
					} else {
						if (playlist != null) {
								Intent broadcastIntent = new Intent ();
								broadcastIntent.setAction (BROADCAST_LOADED);
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra (EXTRA_FILENAME,
														  filename);
								broadcastIntent.putExtra (EXTRA_PLAYLIST_ID,
														  playlist.id);
								broadcastManager.sendBroadcast (broadcastIntent);
						} else {
								// A null playlist means a stale or missing file, a read error, or
								// a loader that was cancelled or failed; EXTRA_STATUS carries the
								// status, which stays LOADING in the last case.
								Intent broadcastIntent = new Intent ();
								broadcastIntent.setAction (BROADCAST_NOT_LOADED);
								broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra (EXTRA_STATUS,
														  status.name ());
								broadcastIntent.putExtra (EXTRA_FILENAME,
														  filename);
								broadcastManager.sendBroadcast (broadcastIntent);
						} // playlist != null
					} // ! cancelled
				} else {
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename,
									null);
				}
			} else if (ACTION_EXPAND.equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded; its id and folder seed the expander
				// and its metadata is copied over.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					Playlist playlist = null;
					int filesResId = intent.getIntExtra (EXTRA_FILES_RES_ID,
														 0);
					int titlesResId = intent.getIntExtra (EXTRA_TITLES_RES_ID,
														  0);
					int descResId = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID,
														0);
					int typesResId = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID,
														 0);
					String saveAfterFilename = intent.getStringExtra (EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename still passes this test, and the later save then ends in
					// ERROR_SAVING.
					if (! ("".equals (saveAfterFilename)) &&
						intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING,
												false) ) {
						saveAfter = true;
					}
					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null,
										oldPlaylist.id);
						return;
					} else {
								Resources res = getResources ();
								if (res != null) {
						expander = new Playlist.PlaylistExpander (
																	   oldPlaylist.id,
																	   oldPlaylist.folder);
						if (expander != null) {
							String[] files = res.getStringArray (filesResId);
							String[] titles = res.getStringArray (titlesResId);
							String[] descriptions = res.getStringArray (descResId);
							String[] trackTypes = res.getStringArray (typesResId);
							// The expander is built from only id and folder, so the remaining
							// metadata is copied over.
							expander.name = oldPlaylist.name;
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;
							expander.version = oldPlaylist.version;
							playlist = expander.setTracks (files,
															   titles,
															   descriptions,
															   trackTypes).build ();
						}
								}
					}
					// A cancel from onStartCommand during setTracks or build is caught here, and
					// any playlist built is then discarded.
					if (expander != null &&
						expander.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null,
										oldPlaylist.id);
					} else if (playlist != null) {
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist
						// is replaced below.
						AudioService.onPlaylistExpanded (playlist);
						Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (BROADCAST_EXPANDED);
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra (EXTRA_PLAYLIST_ID,
												  playlist.id);
						broadcastManager.sendBroadcast (broadcastIntent);
						// Saving follows the EXPANDED broadcast, so receivers see
						// BROADCAST_EXPANDED before BROADCAST_SAVED or an error.
						if (saveAfter) {
							savePlaylist (playlist,
										  saveAfterFilename);
						}
					} else {
						// Reached when resources were null or the expander gave no playlist; the
						// old playlist's id is reported.
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null,
										playlistId);
					}
				} else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null,
									null);
				}
			} else if (ACTION_SAVE.equals (action)) {
				// SAVE always writes currentPlaylist; with none set, savePlaylist reports
				// ERROR_SAVING.
				setStatus (PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra (EXTRA_FILENAME);
				savePlaylist (currentPlaylist,
							  filename);
			} else if (ACTION_CANCEL.equals (action)) {
				// cancelling is handled in onStartCommand
			}
		}
	} // onHandleIntent
	
	@Override
	public int onStartCommand (Intent intent,
							   int flags,
							   int startId) {
		if (intent != null) {
			final String action = intent.getAction ();
			// Cancel is handled here because onStartCommand runs on the main thread while the
			// worker may be busy in onHandleIntent; the intent is still passed to super and later
			// reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals (action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel ();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// still pending or running.
				stopSelf ();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	} // onStartCommand
	
} // Audio472016_PlaylistManager
