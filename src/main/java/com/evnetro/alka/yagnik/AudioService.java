package com.evnetro.alka.yagnik;

/**
 * The app's playback service is not part of these files. This holds only the playlist that
 * playback uses and the two hooks through which the PlaylistManager updates it.
 */
final class AudioService {
    /**
     * This is volatile so that a reader on another thread sees the playlist last written by
     * PlaylistManager's worker thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Playback uses the playlist that was just loaded.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /**
     * Playback takes the expanded playlist in place of the one it was expanded from.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
