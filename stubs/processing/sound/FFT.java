/*
 * Stand-in for the Processing Sound library's FFT class, which no registry here serves: the
 * spectrum of what its input SoundFile has just played, from commons-math3's FFT.
 */
package processing.sound;

import java.util.Arrays;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import processing.core.PApplet;

public class FFT {
    private final int bands;
    private SoundFile input;

    public FFT(PApplet parent, int bands) {
        this.bands = bands;
    }

    public void input(SoundFile input) {
        this.input = input;
    }

    /**
     * Fills value with the magnitudes of the bands over the last 2 × bands samples played; all
     * zeros while there is no input or it is not playing.
     */
    public void analyze(float[] value) {
        Arrays.fill(value, 0);
        if (input == null || !input.isPlaying()) {
            return;
        }
        Complex[] spectrum = new FastFourierTransformer(DftNormalization.STANDARD).transform(input.recent(2 * bands),
                TransformType.FORWARD);
        for (int i = 0; i < bands && i < value.length; ++i) {
            value[i] = (float) (spectrum[i].abs() / bands);
        }
    }
}
