/*
 * Plain stand-in for the phone's sound device (the Nokia sound API, which no registry serves):
 * nothing is played here. It keeps the state a device reports, playing after play and stopped
 * after stop, and tells its listener of each change.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void play(int loop) {
        changeState(SOUND_PLAYING);
    }

    public void stop() {
        changeState(SOUND_STOPPED);
    }

    private void changeState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.soundStateChanged(this, newState);
            }
        }
    }
}
