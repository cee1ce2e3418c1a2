package game.core;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.FeatureToggle;

/**
 * Plays the game's MIDI tracks. The track path is remembered even while music is off, so turning
 * it on again can resume the same track. A failure to play is printed, never thrown.
 */
public class MusicPlayer extends FeatureToggle {
    public String currentPath;
    private Player player;
    private int volume = 100;

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    /**
     * Plays the MIDI resource at path loopCount times; -1 loops until stopped.
     */
    public void play(String path, int loopCount) {
        currentPath = path;
        if (!enabled) {
            return;
        }
        stop();
        try {
            InputStream in = MusicPlayer.class.getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
