/*
 * Holds one screen's tracks in play order, with a cursor (currentIndex) and the repeat and shuffle
 * settings that advance and previous work with. A playlist comes from one of three places. Builder
 * copies four parallel resource arrays straight into tracks. PlaylistExpander does the same but
 * fetches each "playlist" entry's M3U list over HTTP and splices its tracks in. PlaylistLoader
 * reads back, through fromJson, a playlist that it earlier wrote with toJson. Loader and expander
 * each keep a volatile state that another thread may set to CANCELLED, and their loops test it
 * between lines or entries to stop early.
 */
package com.velvinia.lagukumpulannostalgia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in play order, with the current track and the playback modes. id is the
 * screen's class name; folder ("AudioNNNNNN/playlist_k") is where its asset tracks lie under assets/.
 */
public class Playlist {
    /**
     * Only advance reads this: ONE_TRACK keeps a completed track current, OFF ends the list after
     * the last track completes, and ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Stored, copied and persisted here; shuffle() reorders whatever this mode says, so callers
     * decide when to call it.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: next was asked for; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Compared by isSamePlaylist; it may be null, since Builder and fromJson pass it through
     * unchecked.
     */
    public String id;
    public String folder;
    public String name;
    public String type;
    public String description;
    public String author;
    public String genre;
    public String imageUrl;
    public String version;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * autoPlay and startIndex are only copied and persisted in this class; Builder leaves them at
     * false and 0.
     */
    public boolean autoPlay;
    public int startIndex;
    /**
     * toJson does not write this, so a playlist read back by PlaylistLoader starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Builder, PlaylistExpander and fromJson fill this list directly; within the class only
     * shuffle reorders it, and nothing removes tracks for good.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Always -1 or a valid index into items: setCurrentIndex turns any out-of-range value into -1,
     * and advance, previous and shuffle only move it within a non-empty list.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /** True when any track of the arrays is a "playlist" entry, i.e. an M3U to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks by the index of types, so files needs at least as many entries; a PLAYLIST entry
        // with an empty file name does not count.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Type.fromToken(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null rather than throwing for -1 or an index past the end, so getCurrentItem is
        // null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Matches with isSameTrack rather than identity, so an equal track from another playlist
     * object is found; the first match wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match; a null url matches nothing, because equals(null) is false.
            if (items.get(i).url.equals(url))
                return i;
        }
        return -1;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index clears the current track instead of throwing; fromJson relies on
        // this for a saved index that no longer fits.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 check keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track. A completed track is repeated under ONE_TRACK; past the last track the
     * list wraps to the first, except for a completed track under OFF, which leaves no current track.
     */
    public void advance(AdvanceReason reason) {
        // With no tracks, currentIndex is already -1 and stays so.
        if (items.isEmpty())
            return;
        boolean completed = reason == AdvanceReason.COMPLETED;
        // The currentIndex >= 0 check lets a completion with no current track still start the list
        // at 0 rather than stay at -1.
        if (completed && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
            return;
        // With 3 tracks: from 1 it goes to 2. From 2, a MANUAL advance (or any advance under
        // ALL_TRACKS) wraps to 0, while a COMPLETED one under OFF gives -1. From -1 it goes to 0.
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else
            currentIndex = completed && repeatMode == RepeatMode.OFF ? -1 : 0;
    }

    /** Moves to the previous track; before the first track the list wraps to the last. */
    public void previous() {
        // Repeat mode is not consulted. With 3 tracks, 2 goes to 1, while 0 and -1 both go to 2.
        if (!items.isEmpty())
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /** Puts the tracks in a random order; the current track stays current and comes first. */
    public void shuffle() {
        // Taken before the shuffle so the track can be found again afterwards.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // Without a current track the whole order is random and currentIndex stays -1.
        if (current != null) {
            // remove(Object) takes out the first element equal to current; it is then reinserted
            // at the front.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** The same screen's playlist (null-safe), whichever object holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct objects whose ids are both null never match; only identity covers that
        // case.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean isSameObject(Playlist other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares tracks pair by pair with isSameTrack, so the same tracks in a different shuffle
        // give false; currentIndex and the modes are ignored.
        if (other == this)
            return true;
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * The keys here must match those fromJson reads. Enums are stored by name(), and a null string
     * value removes its key, so fromJson's optString(key, null) gets null back.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // The track type is stored by its enum name, not by the resource token that fromToken
            // parses.
            tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("folder", folder).put("name", name).put("type", type)
                .put("description", description).put("author", author).put("genre", genre)
                .put("imageUrl", imageUrl).put("version", version).put("source", source.name())
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("autoPlay", autoPlay).put("startIndex", startIndex).put("currentIndex", currentIndex)
                .put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // Missing keys fall back to null here, as they were null when written.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("folder", null));
        playlist.name = json.optString("name", null);
        playlist.type = json.optString("type", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.genre = json.optString("genre", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.version = json.optString("version", null);
        // A missing key throws JSONException, which readPlaylist turns into IOException; a name
        // that matches no constant makes valueOf throw IllegalArgumentException.
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // An absent autoPlay reads as false and an absent startIndex as 0.
        playlist.autoPlay = json.optBoolean("autoPlay");
        playlist.startIndex = json.optInt("startIndex");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // Each track needs url and type. Title and description use optString(name), which
            // gives the empty string when missing, unlike the playlist-level fields, which fall
            // back to null.
            AudioItem item = new AudioItem(track.optString("title"), track.getString("url"),
                    track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            playlist.items.add(item);
        }
        // Set last, after the tracks exist, so setCurrentIndex checks the saved index against
        // them. A missing key, or an index beyond the tracks, yields -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /** Builds a screen's fixed playlist, or the empty one a manager expands. */
    public static class Builder {
        /**
         * Becomes the playlist's folder in build(), while playlistId becomes its id.
         */
        public String path;
        public String playlistId;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds one track per entry of the four parallel string arrays. */
        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            // Unlike PlaylistExpander, a PLAYLIST entry is added here as a single track, not
            // expanded.
            String[] types = resources.getStringArray(typesResId);
            // files sets the count, so each of the other arrays must be at least as long, or the
            // loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.Type.fromToken(types[i])));
            return this;
        }

        /**
         * Copies the tracks into the new playlist's own list, so later addTracks calls leave it
         * unchanged. Name, autoPlay and the other descriptive fields stay unset, and no track is
         * current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, path);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads (open, then readPlaylist) or writes a playlist as JSON in an internal file. The managers
     * cancel it from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the read loop in open.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time the opened file was last written. */
        public long lastModified;
        /**
         * Only write uses this; the no-argument constructor leaves it null, so such a loader is
         * for open and readPlaylist.
         */
        private final Playlist playlist;
        /**
         * Filled by open and parsed by readPlaylist, so open must run first.
         */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            // CANCELLED is final: a later RUNNING, DONE or FAILED never replaces it, so the
            // managers still see the cancel after the work ends.
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        /** Reads the file's text; FileNotFoundException when there is none. */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // The same private files directory that openFileOutput uses in write, so a name
            // written there can be opened here.
            File file = context.getFileStreamPath(filename);
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                // Set only once the stream has opened, so a missing file throws before this and
                // leaves the old value.
                lastModified = file.lastModified();
                String line;
                // Once cancelled, reading stops at the next line and keeps the partial text.
                // readLine drops line endings, so each line is rejoined with '\n'.
                while (!isCancelled() && (line = reader.readLine()) != null)
                    builder.append(line).append('\n');
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                // Rethrown, so callers still get the exception (for example FileNotFoundException)
                // with the state now FAILED, or still CANCELLED.
                throw e;
            }
            text = builder.toString();
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Text cut short by a cancel may fail to parse, which leads to the IOException
                // below; a CANCELLED state stays either way.
                Playlist result = fromJson(new JSONObject(text));
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // Wrapped so that callers handle a single exception type for both file and JSON
                // errors.
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of this name rather than appending to it.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unwritable playlist", e);
            }
            // Reached only after the stream has closed without error.
            setState(LoaderState.DONE);
        }
    }

    /**
     * Builds a playlist from the four arrays of a screen, replacing each "playlist" entry by the tracks
     * of the M3U list its URL points at. build() returns null when a list cannot be fetched or the
     * expansion was cancelled.
     */
    public static class PlaylistExpander {
        /**
         * Both are fixed at construction and passed to the new Playlist in build.
         */
        private final String id;
        private final String folder;
        public String name;
        public String type;
        public String description;
        public String author;
        public String genre;
        public String imageUrl;
        public String version;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public boolean autoPlay;
        public int startIndex;
        /**
         * Uses the loader's states. build() checks for CANCELLED before it sets FAILED or DONE, so
         * those two never replace a cancel.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Parallel arrays read at the same index in build; files sets the count.
         */
        private String[] files, titles, descriptions, types;

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Keeps the arrays themselves, not copies; it must be called before build.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public Playlist build() {
            // A cancel before build starts returns null without changing the state.
            if (isCancelled())
                return null;
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist(id, folder);
            playlist.name = name;
            playlist.type = type;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.autoPlay = autoPlay;
            playlist.startIndex = startIndex;
            try {
                // Stops between entries once cancelled; readList also stops between lines.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type trackType = AudioItem.Type.fromToken(types[i]);
                    // A PLAYLIST entry is replaced, at its position, by the fetched tracks in list
                    // order; its own title is not used.
                    if (trackType == AudioItem.Type.PLAYLIST)
                        readList(files[i], descriptions[i], playlist.items);
                    else
                        playlist.items.add(new AudioItem(titles[i], files[i], descriptions[i], trackType));
                }
            } catch (IOException e) {
                // Any fetch error (a bad URL, a non-200 status or a timeout) drops the whole
                // playlist, including the tracks read so far; FAILED is set only if no cancel came
                // in.
                if (!isCancelled())
                    state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            // A cancel during the last entry still returns null rather than a partial playlist.
            if (isCancelled())
                return null;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        /** Adds the entries of the M3U list at location as remote tracks, titled by #EXTINF or file name. */
        private void readList(String location, String description, List<AudioItem> tracks) throws IOException {
            // Relative entries in the list are resolved against this URL.
            URL base = new URL(location);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Both timeouts are 15000 ms; when either runs out, an IOException is thrown, which
            // makes build() fail.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 aborts the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + location);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:123,Song A" gives
                        // "Song A". With no comma, indexOf returns -1, so the title is the whole
                        // "#EXTINF:" line.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Resolves relative entries: in a list at .../a/list.m3u, the entry
                        // b/song.mp3 becomes .../a/b/song.mp3, while absolute URLs stay as they
                        // are.
                        String url = new URL(base, line).toString();
                        // Without a usable #EXTINF title, the last path segment names the track,
                        // so .../a/b/song.mp3 is titled song.mp3.
                        if (title == null || title.length() == 0)
                            title = url.substring(url.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(title, url, description, AudioItem.Type.REMOTE));
                        // Reset so that an #EXTINF title applies only to the entry right after it.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
