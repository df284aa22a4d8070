package com.evnetro.alka.yagnik;

/**
 * The app's playback service is not part of these files. This holds only the playlist that
 * playback uses and the two hooks through which the PlaylistManager updates it.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Playback uses the playlist that was just loaded.
     */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /**
     * A playlist that was expanded is replaced: playback drops it and takes the expanded one from
     * the PlaylistManager.
     */
    static void onPlaylistExpanded(Playlist oldPlaylist) {
        if (playlist == oldPlaylist) {
            playlist = null;
        }
    }
}
