/*
 * End-to-end tests that launch the real PlayMusic sketch in its own window, feed it key and mouse
 * events, and check its public state and private fields of the sound objects it creates. prepare
 * copies the project's data.json and clips into a fresh folder so a test can overwrite them
 * without touching the real files. start runs the sketch there and waits for its first frames.
 * post and the key and click helpers queue one event and wait two frames so the draw loop has
 * handled it before any assertion. stop clears the static soundsDump list and disposes the sketch,
 * so no sounds leak into the next test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.data.JSONArray;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch on a copy of data.json and the clips in a temporary sketch folder and
 * drives it with key and mouse events. Needs a display (xvfb-run -a mvn test).
 */
class PlayMusicTest {
    /**
     * JUnit creates a new empty folder for each test, which becomes the sketch path.
     */
    @TempDir
    Path folder;
    /**
     * Null until start() is called; stop() disposes it only when set.
     */
    PlayMusic sketch;

    @AfterEach
    void stop() {
        // soundsDump is static and outlives a sketch in this JVM, so counts such as size() == 1
        // would otherwise include sounds from earlier tests.
        PlayMusic.soundsDump.clear();
        if (sketch != null) {
            sketch.dispose();
        }
    }

    /** Copies data.json and data/ into the temporary sketch folder. */
    @BeforeEach
    void prepare() throws Exception {
        // A copy, because tests such as the restore test overwrite data.json in this folder.
        Files.copy(Path.of("data.json"), folder.resolve("data.json"));
        Files.createDirectories(folder.resolve("data"));
        try (Stream<Path> clips = Files.list(Path.of("data"))) {
            // The cast turns the method reference into an Iterable so the for-each can walk the
            // stream, which the try block closes afterwards.
            for (Path clip : (Iterable<Path>) clips::iterator) {
                Files.copy(clip, folder.resolve("data").resolve(clip.getFileName()));
            }
        }
    }

    PlayMusic start() throws Exception {
        PlayMusic p = new PlayMusic();
        // --sketch-path makes the sketch read data.json and its clips from the temporary folder.
        // runSketch returns while the sketch runs on its own thread, hence the wait below.
        PApplet.runSketch(new String[] { "--sketch-path=" + folder, "PlayMusic" }, p);
        // Past frame 3, setup has finished and draw has run several times, so the state restored
        // from data.json is in place.
        await(() -> p.frameCount > 3);
        return p;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms and fails the test after 20 s instead of hanging when the condition
        // never holds.
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    /** Posts the event and waits until the sketch has drawn two more frames. */
    void post(processing.event.Event event) throws InterruptedException {
        // The frame is read before posting. Waiting two more frames gives the animation thread
        // time to take the event off the queue and draw its result.
        int frame = sketch.frameCount;
        sketch.postEvent(event);
        await(() -> sketch.frameCount > frame + 2);
    }

    void press(char key, int keyCode) throws InterruptedException {
        // No native event, no modifiers, and not an auto-repeat, so two presses without a release
        // look like a key held down.
        post(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode, false));
    }

    void release(char key, int keyCode) throws InterruptedException {
        post(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.RELEASE, 0, key, keyCode, false));
    }

    void type(char key, int keyCode) throws InterruptedException {
        press(key, keyCode);
        release(key, keyCode);
    }

    void shiftThen(char letter) throws InterruptedException {
        // Shift is sent as a coded key with keyCode 16. The letter then goes as lowercase with its
        // uppercase keyCode, for example 'a' with 65.
        type((char) PConstants.CODED, 16);
        type(letter, Character.toUpperCase(letter));
    }

    void numpad(int digit) throws InterruptedException {
        // Numpad keyCodes run from 96 to 105, so numpad(3) sends '3' with keyCode 99.
        type((char) ('0' + digit), 96 + digit);
    }

    /** Clicks the middle of sequencer step i, or at height y when y is not -1. */
    void click(int button, int step, int y) throws InterruptedException {
        // The 32 steps share width - 140 pixels starting at x = 70, and (2 * step + 1) / 64 of
        // that span is a step's middle. With width 800, step 3 gives 70 + 7 * 660 / 64 = 142 in
        // integer division.
        post(new MouseEvent(null, 0, MouseEvent.PRESS, 0, 70 + (2 * step + 1) * (sketch.width - 140) / 64,
                y == -1 ? sketch.height / 2 : y, button, 1));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    float outputVolume() throws Exception {
        // Reads the private volume field of the sketch's manager object. The cast fails if that
        // field does not hold a float.
        return (float) field(sketch.manager, "volume");
    }

    @Test
    void startRestoresLoopsSequencersAndVolume() throws Exception {
        // Writes a saved state with loop settings at index 1, sequencers at index 2 and volume at
        // index 3. Only three loops are given, yet ten are expected, so the other loops keep their
        // defaults.
        Files.writeString(folder.resolve("data.json"), "[{}, [{\"loop1\": false, \"frontTime\": 2},"
                + " {\"loop2\": false, \"frontTime\": -1}, {\"loop3\": true, \"frontTime\": 4}],"
                + " [{\"name\": \"_guitar.wav\", \"key\": \"d\"" + steps(5, 3) + "}], {\"volume\": 0.8}]");
        sketch = start();
        assertEquals(10, sketch.loopRects.size());
        assertFalse(sketch.loopRects.get(0).loop);
        assertTrue(sketch.loopRects.get(2).loop);
        assertEquals(4, sketch.loopRects.get(2).frontTime);
        assertEquals("_guitar.wav", sketch.ticks.get('d').clip);
        assertEquals(3, sketch.ticks.get('d').getButton(5));
        assertEquals(0.8f, sketch.sumVolume, 1e-4);
        assertEquals(0.8f, outputVolume(), 1e-4);
        // Nothing in the saved state names a current clip, so _piano.wav is the starting one.
        assertEquals("_piano.wav", sketch.currentClip);
    }

    /** The 32 step keys of a saved sequencer, all 0 but the one given. */
    static String steps(int at, int value) {
        StringBuilder steps = new StringBuilder();
        // steps(5, 3) yields ", \"0\": 0, ..., \"5\": 3, ..." up to key 31. The leading comma lets
        // it follow the key field inside the object.
        for (int i = 0; i < 32; ++i) {
            steps.append(", \"").append(i).append("\": ").append(i == at ? value : 0);
        }
        return steps.toString();
    }

    @Test
    void letterPlaysItsClipOnceWhileHeldAndFinishedClipsAreDropped() throws Exception {
        sketch = start();
        // A second press with no release in between must not start the clip again.
        press('z', 90);
        assertEquals("kick.wav", sketch.currentClip);
        assertEquals(1, PlayMusic.soundsDump.size());
        Object first = PlayMusic.soundsDump.get(0);
        assertEquals("kick.wav", field(first, "path"));
        assertTrue(PlayMusic.soundsDump.get(0).isPlaying());
        press('z', 90);
        assertTrue(PlayMusic.soundsDump.stream().allMatch(s -> s == first), "a held key played again");
        release('z', 90);
        press('q', 81);
        assertEquals("Varien_baka.wav", sketch.currentClip);
        // Another letter adds a new sound at the end of the list rather than reusing the first
        // one.
        assertNotSame(first, PlayMusic.soundsDump.get(PlayMusic.soundsDump.size() - 1));
        // Sounds that have finished are removed from soundsDump, so the list empties within the 20
        // s wait.
        await(() -> PlayMusic.soundsDump.isEmpty());
    }

    @Test
    void everyNewPressSpawnsAShapeThatFadesOut() throws Exception {
        sketch = start();
        // The backtick key draws a shape but plays nothing.
        type('`', 192);
        assertEquals(1, sketch.shapes.size());
        assertTrue(PlayMusic.soundsDump.isEmpty());
        type('l', 76);
        assertEquals(2, sketch.shapes.size());
        await(() -> sketch.shapes.isEmpty());
    }

    @Test
    void digitPlaysTheCurrentClipAtItsScaleDegree() throws Exception {
        sketch = start();
        type('5', 53);
        Object note = PlayMusic.soundsDump.get(0);
        assertEquals("_piano.wav", field(note, "path"));
        // Digit 5 plays at rate 1.49, the same value Tune.getTune(5) returns in the last test.
        assertEquals(1.49f, (float) field(note, "rate"), 1e-4);
        // A letter changes the current clip, so the next digit, 8, plays _guitar.wav an octave up
        // at rate 2.
        type('d', 68);
        type('8', 56);
        note = PlayMusic.soundsDump.get(PlayMusic.soundsDump.size() - 1);
        assertEquals("_guitar.wav", field(note, "path"));
        assertEquals(2f, (float) field(note, "rate"), 1e-4);
    }

    @Test
    void numpadSwitchesLoopsThatRestartEveryEightBeats() throws Exception {
        sketch = start();
        PlayMusic.loopRectIns first = sketch.loopRects.get(0);
        // Numpad 1 toggles loopRects index 0 and numpad 0 toggles index 9, so two loops end up on.
        numpad(1);
        numpad(0);
        assertTrue(first.loop);
        assertTrue(sketch.loopRects.get(9).loop);
        assertEquals(2, sketch.loopRects.stream().filter(r -> r.loop).count());
        // The clip lasts 1 s and starts on the next half-step, then again 32 steps (3.68 s) on.
        processing.sound.SoundFile clip = (processing.sound.SoundFile) field(first, "clip");
        // Waits through start, end and restart to see the second playback begin.
        await(clip::isPlaying);
        await(() -> !clip.isPlaying());
        await(clip::isPlaying);
        // Checks that the current half-step is within two of the loop's start, modulo 16; adding
        // 16 keeps the left side non-negative. With loopRate 20 and diffTime 9, (10 - 9 + 16) % 16
        // = 1 passes.
        assertTrue((sketch.loopRate / 2 - (int) field(first, "diffTime") + 16) % 16 < 2, "restarted off the start's half-step");
        numpad(1);
        assertFalse(first.loop);
        assertFalse(clip.isPlaying());
    }

    @Test
    void loopStartsOnTheNextHalfStepWrappingAtSixteen() throws Exception {
        sketch = start();
        PlayMusic.loopRectIns rect = sketch.loopRects.get(4);
        // Toggling at time 15 puts the start on the next half-step, which wraps to 0, while
        // frontTime records 15.
        rect.Toggle(15);
        assertEquals(0, field(rect, "diffTime"));
        assertEquals(15, rect.frontTime);
    }

    @Test
    void spectrumFollowsTheLoopSwitchedOnMostRecently() throws Exception {
        // loop1.wav becomes a loud 8 kHz tone, which lands in bins 51..250; loop2.wav stays silent.
        byte[] pcm = new byte[2 * 44100];
        for (int i = 0; i < 44100; ++i) {
            // An amplitude of 16000 is about half of full scale. Each short is stored low byte
            // first to match the little-endian format below.
            short s = (short) (16000 * Math.sin(2 * Math.PI * 8000 * i / 44100));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        File loop1 = folder.resolve("data/loop1.wav").toFile();
        // 44100 frames at 44100 Hz make a one-second clip.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 44100), AudioFileFormat.Type.WAVE, loop1);
        // Earlier sketches in this JVM left the silent loop1.wav in the clip cache.
        Field cache = processing.sound.SoundFile.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        sketch = start();
        numpad(1);
        // Any bar in the tone's bins above 0.1 shows the spectrum is reading loop 1.
        await(() -> maxBar() > 0.1f);
        numpad(2);
        // Switching on loop 2 moves the spectrum to the silent clip, so every bar in the range
        // must fall to exactly zero.
        await(() -> maxBar() == 0);
    }

    float maxBar() {
        float max = 0;
        // Bins 51 to 250 inclusive, the range where the 8 kHz tone lands.
        for (int i = 51; i <= 250; ++i) {
            max = Math.max(max, sketch.spectrum[i]);
        }
        return max;
    }

    @Test
    void shiftAndLetterOpenOneSequencerWhoseStepsPlayWhenClosed() throws Exception {
        sketch = start();
        shiftThen('a');
        PlayMusic.tickTockIns a = sketch.ticks.get('a');
        assertEquals("_electricPiano.wav", a.clip);
        assertSame(a, sketch.currentTick);
        // Opening a sequencer with Shift must not play its letter's clip.
        assertTrue(PlayMusic.soundsDump.isEmpty(), "Shift and a letter played the clip");
        // Opening a second sequencer closes the first, so only one panel is open at a time.
        shiftThen('s');
        assertSame(sketch.ticks.get('s'), sketch.currentTick);
        assertFalse((boolean) field(a, "open"));
        // The same Shift and letter again closes the panel and leaves no current sequencer.
        shiftThen('s');
        assertNull(sketch.currentTick);
        shiftThen('a');
        // Reopening reuses the existing sequencer instead of creating a new one.
        assertSame(a, sketch.ticks.get('a'));
        shiftThen('a');
        for (int i = 0; i < 32; ++i) {
            // Pitch 2 on every step means playback runs at rate 1.12, the value Tune.getTune(2)
            // returns.
            a.setButton(i, 2);
        }
        int shapes = sketch.shapes.size();
        processing.sound.SoundFile sound = (processing.sound.SoundFile) field(a, "sound");
        await(() -> sound.isPlaying() && sketch.shapes.size() > shapes);
        assertEquals(1.12f, (float) field(sound, "rate"), 1e-4);
    }

    @Test
    void stepClicksToggleAndRaiseThePitchOfActiveStepsOnly() throws Exception {
        sketch = start();
        shiftThen('c');
        PlayMusic.tickTockIns c = sketch.currentTick;
        // A right click on an inactive step leaves it at 0.
        click(PConstants.RIGHT, 3, -1);
        assertEquals(0, c.getButton(3));
        click(PConstants.LEFT, 3, -1);
        assertEquals(1, c.getButton(3));
        // Each right click raises an active step by one, from 1 up to 8. The click after 8 wraps
        // it back to 1.
        for (int pitch = 2; pitch <= 8; ++pitch) {
            click(PConstants.RIGHT, 3, -1);
            assertEquals(pitch, c.getButton(3));
        }
        click(PConstants.RIGHT, 3, -1);
        assertEquals(1, c.getButton(3));
        // This click at height 5 must leave the step alone: the middle click after it can only
        // turn the step off to 0 if it was still 1.
        click(PConstants.LEFT, 3, 5);
        click(PConstants.LEFT, 3, -1);
        assertEquals(0, c.getButton(3));
        for (int i = 0; i < 32; ++i) {
            assertEquals(0, c.getButton(i));
        }
    }

    @Test
    void plusAndMinusStepTheVolumeWithinZeroAndOneWhileHeld() throws Exception {
        sketch = start();
        // Two presses while held move the volume from 0.5 to 0.7 in steps of 0.1. Six presses in
        // all would reach 1.1, so the value stops at 1, and eleven presses down stop at 0.
        press('+', 107);
        press('+', 107);
        assertEquals(0.7f, sketch.sumVolume, 1e-4);
        assertEquals(0.7f, outputVolume(), 1e-4);
        for (int i = 0; i < 4; ++i) {
            press('+', 107);
        }
        assertEquals(1f, sketch.sumVolume, 1e-4);
        for (int i = 0; i < 11; ++i) {
            press('-', 45);
        }
        assertEquals(0f, sketch.sumVolume, 1e-4);
        assertEquals(0f, outputVolume(), 1e-4);
    }

    @Test
    void spaceSavesWhatTheNextStartRestores() throws Exception {
        sketch = start();
        // Numpad 2 switches on loopRects index 1, whose start time the next start must restore.
        numpad(2);
        int frontTime = sketch.loopRects.get(1).frontTime;
        shiftThen('s');
        // The left click turns step 31 on, and the right click raises it to pitch 2.
        click(PConstants.LEFT, 31, -1);
        click(PConstants.RIGHT, 31, -1);
        // Three typed presses raise the volume from 0.5 to 0.8.
        type('+', 107);
        type('+', 107);
        type('+', 107);
        // Space writes the state to data.json in the sketch folder, and the first object gets a
        // non-empty "Time : " entry.
        type(' ', 32);
        JSONArray saved = PApplet.loadJSONArray(folder.resolve("data.json").toFile());
        assertFalse(saved.getJSONObject(0).getString("Time : ").isEmpty());
        // The first sketch is disposed here; stop() disposes the second one.
        sketch.dispose();

        sketch = start();
        assertTrue(sketch.loopRects.get(1).loop);
        assertEquals(frontTime, sketch.loopRects.get(1).frontTime);
        assertEquals(1, sketch.loopRects.stream().filter(r -> r.loop).count());
        assertEquals("_electricPiano2.wav", sketch.ticks.get('s').clip);
        assertEquals(2, sketch.ticks.get('s').getButton(31));
        assertEquals(0.8f, sketch.sumVolume, 1e-4);
        assertEquals(0.8f, outputVolume(), 1e-4);
    }

    @Test
    void backspaceStopsEveryLoopAndDropsEverySequencer() throws Exception {
        sketch = start();
        numpad(3);
        numpad(7);
        shiftThen('x');
        // Backspace arrives as character 8 with keyCode 8.
        type((char) 8, 8);
        assertTrue(sketch.loopRects.stream().noneMatch(r -> r.loop));
        assertTrue(sketch.ticks.isEmpty());
        assertNull(sketch.currentTick, "the dropped sequencer's panel is still open");
    }

    @Test
    void tuneGivesScaleDegreesAndEachLettersClip() {
        float[] rates = new float[10];
        // Digits 0 and 9 both give rate 1, and 1 to 8 follow the listed scale degrees.
        for (int n = 0; n < 10; ++n) {
            rates[n] = PlayMusic.Tune.getTune(n);
        }
        assertArrayEquals(new float[] { 1, 1, 1.12f, 1.26f, 1.33f, 1.49f, 1.68f, 1.9f, 2, 1 }, rates);
        assertEquals("cymbal.wav", PlayMusic.Tune.getBasic('b'));
        assertEquals("_cyber.wav", PlayMusic.Tune.getMusic('l'));
        assertEquals("Varien_hora.wav", PlayMusic.Tune.getVoice('y'));
        // 'a' maps to kick.wav in all three letter tables.
        assertEquals("kick.wav", PlayMusic.Tune.getBasic('a'));
        assertEquals("_piano.wav", PlayMusic.Tune.getMusic('z'));
        assertEquals("kick.wav", PlayMusic.Tune.getVoice('a'));
    }
}
