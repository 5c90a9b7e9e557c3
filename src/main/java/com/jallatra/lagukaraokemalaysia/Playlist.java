package com.jallatra.lagukaraokemalaysia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, settings and tracks. It is saved in the app's files as a timestamp
 * followed by the serialized playlist.
 */
class Playlist implements Serializable {
	private static final long serialVersionUID = 1L;

	static final class Track implements Serializable {
		private static final long serialVersionUID = 1L;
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

	final String id;
	String name;
	String description;
	String author;
	String artist;
	String album;
	String genre;
	String artwork;
	String imageUrl;
	String version;
	String comment;
	int currentIndex;
	int position;
	boolean shuffle;
	boolean repeat;
	final List<Track> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	private Playlist(Playlist source) {
		this(source.id, source.name);
		description = source.description;
		author = source.author;
		artist = source.artist;
		album = source.album;
		genre = source.genre;
		artwork = source.artwork;
		imageUrl = source.imageUrl;
		version = source.version;
		comment = source.comment;
		currentIndex = source.currentIndex;
		position = source.position;
		shuffle = source.shuffle;
		repeat = source.repeat;
		tracks.addAll(source.tracks);
	}

	/**
	 * Reads a saved playlist (open, then readPlaylist) or writes one (save). Setting state to
	 * CANCELLED from another thread stops a read that has not finished.
	 */
	static final class PlaylistLoader {
		enum LoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

		volatile LoadState state = LoadState.PENDING;
		/** When the file was written, in ms since the epoch; read by open(). */
		long timestamp;
		private final Playlist playlist;
		private ObjectInputStream in;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Opens the file and reads its timestamp; a missing file throws FileNotFoundException. */
		void open(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
				timestamp = in.readLong();
			} catch (IOException e) {
				fail();
				if (in != null) in.close();
				throw e;
			}
		}

		/** Reads the rest of the file opened by open(); null when the loader was cancelled. */
		Playlist readPlaylist(Context context) throws IOException {
			try {
				if (state == LoadState.CANCELLED) {
					return null;
				}
				Playlist result = (Playlist) in.readObject();
				if (state == LoadState.RUNNING) state = LoadState.DONE;
				return result;
			} catch (ClassNotFoundException | ClassCastException e) {
				fail();
				throw new IOException(e);
			} catch (IOException e) {
				fail();
				throw e;
			} finally {
				in.close();
			}
		}

		/** Writes the playlist given to the constructor, stamped with the time of writing. */
		void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				out.writeObject(playlist);
				state = LoadState.DONE;
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		private void fail() {
			if (state != LoadState.CANCELLED) state = LoadState.FAILED;
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}

	/**
	 * Builds a playlist from the app's string arrays, keeping the fields that the caller copies
	 * onto it.
	 */
	static final class PlaylistExpander extends Playlist {
		private static final long serialVersionUID = 1L;
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		/** Adds a track for each entry of the arrays, stopping early once cancelled. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistLoader.LoadState.RUNNING;
			for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (state == PlaylistLoader.LoadState.RUNNING) state = PlaylistLoader.LoadState.DONE;
			return this;
		}

		Playlist build() {
			return new Playlist(this);
		}

		void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}
	}
}
