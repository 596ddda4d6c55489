/*
 * Stand-in for the Processing Sound library's Sound class, which no registry here serves: the
 * master volume, and the one mixer that plays every SoundFile.
 */
package processing.sound;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import processing.core.PApplet;

public class Sound {
    /** Output rate of the mixer, in samples a second. */
    static final int RATE = 44100;
    /** Samples mixed at a time: 10 ms. */
    private static final int BLOCK = RATE / 100;
    /** Every file that is playing now. */
    static final CopyOnWriteArrayList<SoundFile> playing = new CopyOnWriteArrayList<SoundFile>();
    private static volatile float volume = 1;
    private static Thread mixer;

    public Sound(PApplet parent) {
    }

    /** Sets the master volume, 0..1, that scales everything that plays. */
    public void volume(float volume) {
        Sound.volume = volume;
    }

    /** Starts the mixer in a daemon thread on first use. */
    static synchronized void start() {
        if (mixer == null) {
            mixer = new Thread(Sound::mix, "processing.sound mixer");
            mixer.setDaemon(true);
            mixer.start();
        }
    }

    private static void mix() {
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        SourceDataLine line;
        try {
            line = AudioSystem.getSourceDataLine(format);
            line.open(format, BLOCK * 2 * 4);
            line.start();
        } catch (Exception e) {
            // No audio device: playback still advances in real time and the samples are dropped.
            line = null;
        }
        float[] mix = new float[BLOCK];
        byte[] out = new byte[BLOCK * 2];
        long next = System.nanoTime();
        while (true) {
            Arrays.fill(mix, 0);
            for (SoundFile file : playing) {
                file.mixInto(mix);
            }
            for (int i = 0; i < BLOCK; ++i) {
                int sample = Math.round(Math.max(-1, Math.min(1, mix[i] * volume)) * 32767);
                out[2 * i] = (byte) sample;
                out[2 * i + 1] = (byte) (sample >> 8);
            }
            if (line != null) {
                // Blocks while the line's buffer is full, which keeps the mixer in real time.
                line.write(out, 0, out.length);
            } else {
                next += 1_000_000_000L * BLOCK / RATE;
                LockSupport.parkNanos(next - System.nanoTime());
            }
        }
    }
}
