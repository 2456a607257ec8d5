package com.mivorio.dev607411.app862272;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player. The playlist managers tell it, from their worker threads, of each list they load or
 * expand; the running player takes the list when it holds the same one.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The running player, or null; set and read on the main thread only. */
    private static AudioService instance;

    Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * Takes another copy of the list it holds, keeping the track it is on; a copy with no tracks
     * (a list still to be expanded) is not taken.
     */
    void takePlaylist(Playlist newPlaylist) {
        Playlist held = playlist;
        if ((held == null) || (held == newPlaylist) || !held.isSamePlaylist(newPlaylist) || (newPlaylist.size() == 0)) {
            return;
        }
        AudioItem current = held.getCurrentItem();
        int index = newPlaylist.indexOf(current);
        if ((index == -1) && (current != null)) {
            index = newPlaylist.indexOfUri(current.uri);
        }
        newPlaylist.setCurrentIndex(index);
        newPlaylist.playerState = held.playerState;
        playlist = newPlaylist;
    }
}
