package com.cydevia.lagumaherzain;

/**
 * The app's audio side as the playlist manager reaches it: it keeps the playlist it is handed as
 * the current one. Nothing in this project plays audio, so no player is written here.
 */
final class AudioService {

	private static volatile Playlist currentPlaylist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
