package com.fennorex.aqasatcharqiya;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of one screen with the current track, the repeat and shuffle modes and the shuffled
 * play order. Positions (getItem, setCurrentIndex) are list positions; the play order only decides
 * which position previous and next move to.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is a user's previous/next; COMPLETED is the end of a track, which repeat modes follow.
     */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    public enum SourceType
    {
        AUTOMATIC
    }

    public final String id;
    /**
     * Asset folder of the tracks: the id up to its last slash.
     */
    public final String folder;
    public String streamSource = "";
    public String title = "";
    public String author = "";
    public String description = "";
    public String artwork = "";
    public String ownerClass = "";
    public SourceType sourceType = SourceType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int[] order;
    private boolean shuffled;
    private int currentIndex = -1;

    public Playlist(String id, List<AudioItem> items)
    {
        this.id = id != null ? id : "";
        int slash = this.id.lastIndexOf('/');
        folder = slash > 0 ? this.id.substring(0, slash) : "";
        this.items = new ArrayList<>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; ++i)
        {
            order[i] = i;
        }
        if (!this.items.isEmpty())
        {
            currentIndex = 0;
        }
    }

    /**
     * True when any file of the track arrays is a playlist file (.m3u or .pls) that the playlist
     * manager expands into its tracks.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        for (String file : context.getResources().getStringArray(filesResId))
        {
            if (isPlaylistFile(file))
            {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String file)
    {
        String path = file.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        if (query >= 0)
        {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); ++i)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    private int playPosition()
    {
        if (shuffleMode == ShuffleMode.SEQUENTIAL)
        {
            return currentIndex;
        }
        if (!shuffled)
        {
            shuffle();
        }
        for (int p = 0; p < order.length; ++p)
        {
            if (order[p] == currentIndex)
            {
                return p;
            }
        }
        return -1;
    }

    private int indexAt(int position)
    {
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public AudioItem previous()
    {
        if (items.isEmpty())
        {
            return null;
        }
        int position = playPosition() - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return getCurrentItem();
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track a completed one stops (null) unless ALL_TRACKS, while a manual next wraps.
     */
    public AudioItem next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return null;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
        {
            return getCurrentItem();
        }
        int position = playPosition() + 1;
        if (position >= items.size())
        {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
            {
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /**
     * Draws a new play order that starts with the current track. A playlist whose mode is set to
     * SHUFFLE without it draws one when it first moves.
     */
    public void shuffle()
    {
        shuffled = true;
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
        {
            if (i != currentIndex)
            {
                shuffled.add(i);
            }
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex))
        {
            shuffled.add(0, currentIndex);
        }
        for (int p = 0; p < order.length; ++p)
        {
            order[p] = shuffled.get(p);
        }
    }

    public boolean hasSameOrder(Playlist other)
    {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The same playlist, possibly another copy of it: same id and the same tracks.
     */
    public boolean isSameAs(Playlist other)
    {
        if (other == null || !id.equals(other.id) || items.size() != other.items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); ++i)
        {
            if (!items.get(i).uri.equals(other.items.get(i).uri))
            {
                return false;
            }
        }
        return true;
    }

    public boolean isIdenticalTo(Playlist other)
    {
        return this == other;
    }

    public static class Builder
    {
        public String id = "";
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass = "";
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
        }

        /**
         * Adds one track for each entry of the four parallel arrays; a type names an
         * AudioItem.Source.
         */
        public Builder loadTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; ++i)
            {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(id, items);
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * The playlist as a JSON file in the app's storage, with the time it was written. A load
     * stops when cancelled; a write always finishes.
     */
    public static class PlaylistFile
    {
        public enum CancelReason
        {
            NONE,
            CANCELLED
        }

        public volatile CancelReason cancelReason = CancelReason.NONE;
        public long timestamp;
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private boolean error;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its timestamp; a missing file throws FileNotFoundException and
         * content that is not a written playlist is an error.
         */
        public void load(Context context, String filename) throws IOException
        {
            reading = true;
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))
            {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                while (!isCancelled() && (count = reader.read(buffer)) != -1)
                {
                    text.append(buffer, 0, count);
                }
                if (isCancelled())
                {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); ++i)
                {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), item.getString("title"), item.getString("description"),
                            AudioItem.Source.valueOf(item.getString("source"))));
                }
                playlist = new Playlist(json.getString("id"), items);
                playlist.streamSource = json.getString("streamSource");
                playlist.title = json.getString("title");
                playlist.author = json.getString("author");
                playlist.description = json.getString("description");
                playlist.artwork = json.getString("artwork");
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e)
            {
                error = true;
            }
            finally
            {
                reading = false;
            }
        }

        /**
         * Writes the playlist stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException
        {
            writing = true;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); ++i)
                {
                    AudioItem item = playlist.getItem(i);
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("streamSource", playlist.streamSource).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("currentIndex", playlist.getCurrentIndex())
                        .put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            finally
            {
                writing = false;
            }
        }

        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        public boolean isCancelled()
        {
            return cancelReason != CancelReason.NONE;
        }

        public boolean encounteredError()
        {
            return error;
        }

        public boolean isReading()
        {
            return reading;
        }

        public boolean isWriting()
        {
            return writing;
        }
    }

    /**
     * Builds a playlist from the four track arrays. An entry that is a playlist file (.m3u or
     * .pls, an asset in the playlist folder or a URL) becomes the tracks it lists, each of the
     * entry's type and titled by the file's title or else by its file name; any other entry is
     * one track. Relative paths in a playlist file are relative to that file.
     */
    public static class PlaylistExpander
    {
        public String title = "";
        public String author = "";
        public String description = "";
        public String artwork = "";
        private final String id;
        private final String streamSource;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled;
        private volatile boolean preparing;
        private volatile boolean expanding;

        public PlaylistExpander(String id, String streamSource)
        {
            this.id = id;
            this.streamSource = streamSource;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            preparing = true;
            return this;
        }

        /**
         * The expanded playlist, or null when a playlist file could not be read.
         */
        public Playlist expand(Context context)
        {
            preparing = false;
            expanding = true;
            try
            {
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < files.length && !cancelled; ++i)
                {
                    AudioItem entry = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i]));
                    if (isPlaylistFile(entry.uri))
                    {
                        items.addAll(read(context, entry));
                    }
                    else
                    {
                        items.add(entry);
                    }
                }
                Playlist playlist = new Playlist(id, items);
                playlist.streamSource = streamSource;
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.artwork = artwork;
                return playlist;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                expanding = false;
            }
        }

        /**
         * The tracks of an .m3u (#EXTINF titles) or .pls ([playlist] with FileN and TitleN) file.
         */
        private List<AudioItem> read(Context context, AudioItem entry) throws IOException
        {
            int slash = id.lastIndexOf('/');
            InputStream in = entry.isAsset()
                    ? context.getAssets().open(slash > 0 ? id.substring(0, slash + 1) + entry.uri : entry.uri)
                    : new URL(entry.uri).openStream();
            Map<String, String> paths = new LinkedHashMap<>();
            Map<String, String> names = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
            {
                boolean pls = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null)
                {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    String key = line.substring(0, Math.max(equals, 0)).toLowerCase(Locale.ROOT);
                    pls |= line.equalsIgnoreCase("[playlist]");
                    if (pls && key.startsWith("file"))
                    {
                        paths.put(key.substring(4), line.substring(equals + 1));
                    }
                    else if (pls && key.startsWith("title"))
                    {
                        names.put(key.substring(5), line.substring(equals + 1));
                    }
                    else if (!pls && line.startsWith("#EXTINF:"))
                    {
                        names.put(String.valueOf(paths.size()), line.substring(line.indexOf(',') + 1));
                    }
                    else if (!pls && line.length() > 0 && !line.startsWith("#"))
                    {
                        paths.put(String.valueOf(paths.size()), line);
                    }
                }
            }
            List<AudioItem> items = new ArrayList<>();
            for (Map.Entry<String, String> path : paths.entrySet())
            {
                // A space in a path is escaped to resolve it; a URL keeps the escape, an asset path drops it.
                URI resolved = URI.create(entry.uri).resolve(path.getValue().replace(" ", "%20"));
                String uri = resolved.isAbsolute() ? resolved.toString() : resolved.getPath();
                String name = names.get(path.getKey());
                items.add(new AudioItem(uri, name != null ? name : uri.substring(uri.lastIndexOf('/') + 1), "", entry.source));
            }
            return items;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPreparing()
        {
            return preparing;
        }

        public boolean isExpanding()
        {
            return expanding;
        }
    }
}
