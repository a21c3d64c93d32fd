/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: the phone's sound player is a
 * device, so this one plays nothing. It plays WAV sounds, the format of the game's pack.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_WAV = 5;

    public Sound(byte[] data, int type) {
    }

    /** The formats this phone plays. */
    public static int[] getSupportedFormats() {
        return new int[] { FORMAT_WAV };
    }

    /**
     * Silent here, unlike Nokia's player.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
