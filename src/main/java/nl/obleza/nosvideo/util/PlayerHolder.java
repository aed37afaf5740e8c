/*
 * Holds one pending playback handoff in a lazily created singleton: a MediaPlayer, its VideoDetail
 * and an autoplay flag. preparePlayback fills the slot, hasPending checks it, and takePending
 * returns the state and clears the slot, so each prepared state is taken once.
 */
package nl.obleza.nosvideo.util;

import android.media.MediaPlayer;

import nl.obleza.nosvideo.domain.VideoDetail;

public class PlayerHolder {
    private PlaybackState pending;
    private static PlayerHolder instance = null;

    public static PlayerHolder getInstance() {
        if (instance == null) instance = new PlayerHolder();
        return instance;
    }

    /**
     * A second take returns null, and a new preparePlayback overwrites any state not yet taken.
     */
    public PlaybackState takePending() {
        PlaybackState pending = this.pending;
        this.pending = null;
        return pending;
    }

    /**
     * Being a non-static inner class, each PlaybackState also keeps a reference to the
     * PlayerHolder that created it.
     */
    public class PlaybackState {
        public MediaPlayer player;
        public VideoDetail detail;
        public boolean autoplay;

        public PlaybackState(MediaPlayer player, VideoDetail detail, boolean autoplay) {
            this.player = player;
            this.detail = detail;
            this.autoplay = autoplay;
        }

        public MediaPlayer getPlayer() {
            return player;
        }

        public VideoDetail getDetail() {
            return detail;
        }
    }

    public void preparePlayback(MediaPlayer player, VideoDetail detail, boolean autoplay) {
        pending = new PlaybackState(player, detail, autoplay);
    }

    public boolean hasPending() {
        return pending != null;
    }
}
