package com.cydevia.lagumaherzain;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its identity and grouping, and its tracks in order.
 */
public class Playlist {

	final String id;
	final String name;
	final String folder;
	final String type;
	final String category;
	final int sortOrder;
	final List<Track> tracks;

	Playlist(String id, String name, String folder, String type, String category, int sortOrder, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.type = type;
		this.category = category;
		this.sortOrder = sortOrder;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * Makes a playlist from a file that was loaded.
	 */
	Playlist(PlaylistFile file, Context context) {
		this(file.id, file.name, file.folder, file.type, file.category, file.sortOrder, file.tracks);
	}

	public static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * A playlist as stored in one of the app's private files. The file holds a magic number, the
	 * time of saving, the playlist's fields and its tracks.
	 */
	public static class PlaylistFile {

		public enum FileState {
			READING, WRITING, COMPLETE, CANCELLED
		}

		private static final int MAGIC = 0x504C5354;

		/**
		 * Set from the main thread while a worker reads or writes; CANCELLED stops the read or write
		 * at the next track.
		 */
		volatile FileState state;
		long timestamp;

		private String id = "";
		private String name = "";
		private String folder = "";
		private String type = "";
		private String category = "";
		private int sortOrder;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			folder = playlist.folder;
			type = playlist.type;
			category = playlist.category;
			sortOrder = playlist.sortOrder;
			tracks.addAll(playlist.tracks);
		}

		boolean isInvalid() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when the file is missing, and IOException when it is not a
		 * playlist file.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.READING;
			try (InputStream stream = context.openFileInput(filename)) {
				DataInputStream in = new DataInputStream(stream);
				if (in.readInt() != MAGIC)
					throw new IOException("Not a playlist file: " + filename);
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				folder = in.readUTF();
				type = in.readUTF();
				category = in.readUTF();
				sortOrder = in.readInt();
				int count = in.readInt();
				if (count < 0)
					throw new IOException("Bad track count in " + filename);
				tracks.clear();
				for (int i = 0; i < count; i++) {
					if (state == FileState.CANCELLED)
						return;
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			}
			state = FileState.COMPLETE;
		}

		void save(Context context, String filename) throws IOException {
			state = FileState.WRITING;
			timestamp = System.currentTimeMillis();
			try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				DataOutputStream out = new DataOutputStream(stream);
				out.writeInt(MAGIC);
				out.writeLong(timestamp);
				out.writeUTF(text(id));
				out.writeUTF(text(name));
				out.writeUTF(text(folder));
				out.writeUTF(text(type));
				out.writeUTF(text(category));
				out.writeInt(sortOrder);
				out.writeInt(tracks.size());
				for (Track track : tracks) {
					if (state == FileState.CANCELLED)
						return;
					out.writeUTF(text(track.file));
					out.writeUTF(text(track.title));
					out.writeUTF(text(track.description));
					out.writeUTF(text(track.type));
				}
				out.flush();
			}
			state = FileState.COMPLETE;
		}

		private static String text(String value) {
			return value == null ? "" : value;
		}
	}

	/**
	 * Builds a new playlist under a given id and name from parallel arrays of track data.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			STARTING, RUNNING, COMPLETE, CANCELLED
		}

		private final String id;
		private final String name;
		String folder;
		String type;
		String category;
		int sortOrder;
		/** Read by the main thread in onDestroy while the worker expands. */
		volatile ExpanderState state = ExpanderState.STARTING;
		private volatile boolean cancelled;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * One track per file; a missing title, description or type is empty. Stops when cancelled.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++)
				tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(types, i)));
			if (!cancelled)
				state = ExpanderState.COMPLETE;
			return this;
		}

		private static String at(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		Playlist build() {
			return new Playlist(id, name, folder, type, category, sortOrder, tracks);
		}

		void cancel() {
			cancelled = true;
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return cancelled;
		}
	}
}
