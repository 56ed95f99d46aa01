/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound, which no registry serves. It has
 * only the members SoundPlayer calls. It makes no sound: it keeps its data and records what plays
 * and stops, so a run (a line on standard output) or a test can tell. Sounds are numbered in the
 * order they are made, which is SoundPlayer's slot order.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    /** The last sound started, or null once it was stopped. */
    public static Sound playing;
    /** How many times any sound was started. */
    public static int started;
    private static int made;

    /** This sound's number in the order of making. */
    public final int number;

    public final byte[] data;
    public int loops = -1;
    public int gain;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        this.data = data;
        number = made++;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = this;
        started++;
        System.out.println("Sound " + number + " plays" + (loops == 0 ? ", looping" : ""));
    }

    public void stop() {
        if (loops >= 0) {
            System.out.println("Sound " + number + " stops");
        }
        loops = -1;
        if (playing == this) {
            playing = null;
        }
    }

    public void release() {
        stop();
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
