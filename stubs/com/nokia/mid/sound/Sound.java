// Stand-in for the Nokia tone player (com.nokia.mid.sound.Sound), a device that no registry serves:
// it takes the tune and plays nothing, so that the game's code runs.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
    }

    /**
     * This plays nothing, unlike Nokia's Sound, which plays the tune.
     */
    public void play(int loop) {
    }
}
