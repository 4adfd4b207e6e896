package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one MIDI resource at a time, looped. It sounds only while the sound switch
 * (GameScreen.soundOn) is on. Where the machine has no sound device, the calls do nothing and
 * the game goes on.
 */
public final class MusicPlayer {
    public Player clip = null;
    // Set by pause(), cleared by play().
    public boolean paused = false;

    public MusicPlayer() {
    }

    // Replaces the current clip with the given resource, ready to loop.
    public final void load(String path) {
        this.clear();
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            this.clip = Manager.createPlayer(in, "audio/midi");
            this.clip.realize();
            this.clip.prefetch();
            this.clip.setLoopCount(-1);
        } catch (Exception e) {
            this.clear();
        }
    }

    public final void play() {
        this.paused = false;
        if (GameScreen.soundOn && this.clip != null) {
            try {
                this.clip.start();
            } catch (Exception e) {
            }
        }
    }

    public final void play(String path) {
        this.load(path);
        this.play();
    }

    public final void playMusic(String path) {
        this.play(path);
    }

    // Stops where it is; play() goes on from there.
    public final void pause() {
        this.paused = true;
        if (this.clip != null) {
            try {
                this.clip.stop();
            } catch (Exception e) {
            }
        }
    }

    // Stops and rewinds, keeping the clip.
    public final void stop() {
        if (this.clip != null) {
            try {
                this.clip.stop();
                this.clip.setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    // Closes and drops the clip.
    public final void clear() {
        if (this.clip != null) {
            try {
                this.clip.close();
            } catch (Exception e) {
            }
            this.clip = null;
        }
    }

    public final void release() {
        this.clear();
    }
}
