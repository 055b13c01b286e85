/*
 * A playlist is six header strings plus a list of tracks, each holding four strings. BinaryFile
 * stores exactly those strings, each behind a null flag. Expander builds the same shape from four
 * parallel arrays. Both expose a volatile state that another thread may set to CANCELLED, and both
 * check it only between tracks, so a cancel throws away the partial result. The private
 * constructor sets only id and title; callers copy the other four header fields afterwards.
 */
package com.lanvirel.pigeonringtones.sounds;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// A playlist of pigeon sounds: a header and its tracks. Audio270449_PlaylistManager loads and
// saves it as a BinaryFile and builds it from resource arrays with an Expander.
public class Playlist {

    // One track: a sound file with its title, description and track type.
    static class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    String id;
    String title;
    String kind;
    String description;
    String subtitle;
    String icon;
    final List<Track> tracks = new ArrayList<Track>();

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // Builds the playlist from a loaded binary file.
    Playlist(BinaryFile file, Context context) {
        // Reads file.playlist, which a loading BinaryFile sets only when load reaches DONE; before
        // that it is null and this line throws NullPointerException. The new list holds the same
        // immutable Track objects.
        this(file.playlist.id, file.playlist.title);
        kind = file.playlist.kind;
        description = file.playlist.description;
        subtitle = file.playlist.subtitle;
        icon = file.playlist.icon;
        tracks.addAll(file.playlist.tracks);
    }

    // A playlist in binary form: a marker, the time of writing, the header and the tracks.
    static class BinaryFile {

        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written first and checked first on load, so a file of another kind fails at once with an
         * IOException instead of producing garbage strings.
         */
        private static final int MARKER = 0x50474c31;

        /**
         * Volatile so that a thread other than the loader can set CANCELLED, and load sees it
         * between tracks.
         */
        volatile State state = State.PENDING;
        /**
         * write sets this to the time it starts; load sets it to the time stored in the file.
         */
        long timestamp;
        /**
         * Set by the saving constructor, or by load only once every track has been read.
         */
        private Playlist playlist;

        // To load.
        BinaryFile() {
        }

        // To save.
        BinaryFile(Playlist playlist) {
            this.playlist = playlist;
        }

        // Neither done nor failed: still to run, running, or stopped by a cancel.
        boolean isInProgress() {
            return state != State.DONE && state != State.FAILED;
        }

        /**
         * Leaves state untouched and does not close the stream; the caller owns it. Layout: marker
         * int, timestamp long, the six header strings in constructor order, track count int, then
         * four strings per track. This matches load's reads one for one.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(MARKER);
            out.writeLong(timestamp);
            for (String s : new String[] { playlist.id, playlist.title, playlist.kind,
                    playlist.description, playlist.subtitle, playlist.icon })
                writeString(out, s);
            out.writeInt(playlist.tracks.size());
            for (Track t : playlist.tracks) {
                writeString(out, t.file);
                writeString(out, t.title);
                writeString(out, t.description);
                writeString(out, t.trackType);
            }
        }

        // Reads the app's private file; stops between tracks once state is set to CANCELLED.
        void load(Context context, String name) throws IOException {
            // Replaces any earlier state, including a CANCELLED set before the call, so only a
            // cancel during the read takes effect. A missing file throws from openFileInput and
            // ends in FAILED.
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                if (in.readInt() != MARKER)
                    throw new IOException(name + " is no playlist file");
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so id is read before title, as write
                // stored them.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.kind = readString(in);
                loaded.description = readString(in);
                loaded.subtitle = readString(in);
                loaded.icon = readString(in);
                // The stored count drives the loop. A file cut short throws EOFException from a
                // read and ends in FAILED.
                for (int n = in.readInt(); n > 0; n--) {
                    // Returns with state left at CANCELLED and playlist unchanged; the tracks read
                    // so far are dropped.
                    if (state == State.CANCELLED)
                        return;
                    loaded.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                // Replaced only after every track was read, so a failed or cancelled load never
                // leaves a half-filled playlist.
                playlist = loaded;
                state = State.DONE;
            } catch (IOException ioe) {
                // The exception is rethrown, so the caller gets the cause as well as the FAILED
                // state.
                state = State.FAILED;
                throw ioe;
            }
        }

        // A string that may be null.
        private static void writeString(DataOutputStream out, String s) throws IOException {
            // A presence flag comes before each string, so null survives the round trip; writeUTF
            // on null would throw NullPointerException. writeUTF also refuses strings longer than
            // 65535 encoded bytes.
            out.writeBoolean(s != null);
            if (s != null)
                out.writeUTF(s);
        }

        private static String readString(DataInputStream in) throws IOException {
            // A false flag gives null and consumes no more bytes.
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    // Builds a playlist from its header and four arrays of track data, one entry per track.
    static class Expander {

        enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String title;
        /**
         * Header fields the caller sets directly before build; they are copied as they are.
         */
        String kind;
        String description;
        String subtitle;
        String icon;
        /**
         * Volatile so that cancel from another thread is seen by build's loop.
         */
        volatile State state = State.PENDING;
        /**
         * Empty by default, so build without setTrackData gives a playlist with no tracks.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] trackTypes = {};

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Keeps the caller's arrays rather than copies, and returns this for chaining. A null
         * array makes build throw on its length.
         */
        Expander setTrackData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // Returns null when cancelled or when the four arrays differ in length.
        Playlist build() {
            // Example: three files but two titles returns null with state still PENDING, and so
            // does a cancel made before the call.
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length || isCancelled())
                return null;
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.kind = kind;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.icon = icon;
            for (int i = 0; i < files.length; i++) {
                // Checked before each track, so a cancel during the loop returns null with state
                // CANCELLED and drops the partly built playlist.
                if (isCancelled())
                    return null;
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Reached only by a full build. Calling build again runs it anew and returns a new
            // playlist.
            state = State.DONE;
            return playlist;
        }
    }
}
