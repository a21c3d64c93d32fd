package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: the phone's sound player is a
 * device, so this one keeps the sound and plays nothing.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int FORMAT_WAV = 5;

    private final byte[] data;

    private final int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /** The formats this phone plays. */
    public static int[] getSupportedFormats() {
        return new int[] { FORMAT_WAV };
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
