/*
 * Stand-in for the Processing Sound library's SoundFile class, which no registry here serves: a
 * WAV clip decoded with javax.sound.sampled and played by the mixer in Sound.
 */
package processing.sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import processing.core.PApplet;

public class SoundFile {
    /** Decoded files by path, shared by later SoundFiles of the same path. */
    private static final HashMap<String, SoundFile> cache = new HashMap<String, SoundFile>();
    private final String path;
    /** Mono samples, -1..1. */
    private final float[] samples;
    private final float sampleRate;
    /** Playback position, in samples. */
    private double position;
    private float rate = 1;

    public SoundFile(PApplet parent, String path, boolean cache) {
        this.path = path;
        SoundFile decoded;
        synchronized (SoundFile.cache) {
            decoded = cache ? SoundFile.cache.get(path) : null;
        }
        if (decoded != null) {
            samples = decoded.samples;
            sampleRate = decoded.sampleRate;
            return;
        }
        try (InputStream in = parent.createInput(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No such sound file: " + path);
            }
            AudioInputStream source = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
            AudioFormat pcm = new AudioFormat(source.getFormat().getSampleRate(), 16,
                    source.getFormat().getChannels(), true, false);
            byte[] bytes = AudioSystem.getAudioInputStream(pcm, source).readAllBytes();
            int channels = pcm.getChannels();
            samples = new float[bytes.length / 2 / channels];
            for (int i = 0; i < samples.length; ++i) {
                for (int c = 0; c < channels; ++c) {
                    int at = 2 * (i * channels + c);
                    samples[i] += (short) ((bytes[at + 1] << 8) | (bytes[at] & 0xff)) / 32768f / channels;
                }
            }
            sampleRate = pcm.getSampleRate();
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalArgumentException("Cannot read sound file " + path, e);
        }
        if (cache) {
            synchronized (SoundFile.cache) {
                SoundFile.cache.put(path, this);
            }
        }
    }

    /** Plays once from the current position. */
    public void play() {
        Sound.playing.addIfAbsent(this);
        Sound.start();
    }

    /** Speed and pitch factor: 2 is an octave up and twice as fast. */
    public void rate(float rate) {
        this.rate = rate;
    }

    /** Moves to the given second and plays. */
    public void jump(float time) {
        synchronized (this) {
            position = time * sampleRate;
        }
        play();
    }

    /** Stops and keeps the position. */
    public void pause() {
        Sound.playing.remove(this);
    }

    /** Stops and goes back to the start. */
    public void stop() {
        pause();
        synchronized (this) {
            position = 0;
        }
    }

    public boolean isPlaying() {
        return Sound.playing.contains(this);
    }

    public void removeFromCache() {
        synchronized (cache) {
            cache.remove(path);
        }
    }

    /** Samples of this file per output sample of the mixer. */
    private double step() {
        return rate * sampleRate / Sound.RATE;
    }

    /** Adds the next mix.length output samples; at the end the file stops and rewinds. */
    synchronized void mixInto(float[] mix) {
        double step = step();
        for (int i = 0; i < mix.length; ++i) {
            if (position >= samples.length) {
                position = 0;
                pause();
                return;
            }
            mix[i] += samples[(int) position];
            position += step;
        }
    }

    /** The last n output samples played, oldest first. */
    synchronized double[] recent(int n) {
        double step = step();
        double[] out = new double[n];
        for (int i = 0; i < n; ++i) {
            int at = (int) (position - (n - i) * step);
            out[i] = at >= 0 && at < samples.length ? samples[at] : 0;
        }
        return out;
    }
}
