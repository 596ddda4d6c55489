/*
 * Turns the keyboard into a full-screen sampler with animated visuals, built on Processing's draw
 * loop. Letter keys play one-shot samples and pick the current clip. Number keys replay that clip
 * at set pitches, numpad keys switch ten looping tracks, and Shift followed by a letter opens a
 * 32-step sequencer for that letter that the mouse edits. draw() keeps a shared clock of 115 ms
 * steps in loopRate, which the loop tracks and every sequencer read to stay in time, and it drops
 * finished one-shot clips from soundsDump. Loop, sequencer and volume state are read from
 * data.json at setup and written back on Space.
 */
import java.util.ArrayList;
import java.util.HashMap;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.IntDict;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.FFT;
import processing.sound.Sound;
import processing.sound.SoundFile;

public class PlayMusic extends PApplet {
    
    /**
     * Held-key table keyed by the typed character: 1 while the key is down and 0 after release, so
     * keyPressed acts only on the first press and ignores auto-repeat.
     */
    IntDict keys;
    /**
     * Expanding outline shapes spawned by key presses and sequencer hits; draw removes one when
     * its update returns false.
     */
    ArrayList<shapeIns> shapes = new ArrayList<shapeIns>();
    /**
     * Ten loop tracks, created in setup with indices 1 to 10 and stored at positions 0 to 9.
     */
    ArrayList<loopRectIns> loopRects = new ArrayList<loopRectIns>();
    /**
     * Sequencers keyed by the letter that opened them. Each constructor inserts itself here, and
     * draw plays every entry whether or not its panel is open.
     */
    HashMap<Character, tickTockIns> ticks;
    /**
     * One-shot clips created per key press; draw polls them and drops one that has stopped
     * playing.
     */
    public static ArrayList<SoundFile> soundsDump = new ArrayList<SoundFile>();
    
    /**
     * The sequencer whose panel is shown and receives mouse clicks, or null when none is open.
     */
    tickTockIns currentTick = null;
    backGroundMove bgMove;
    /**
     * File name of the clip that the number keys replay and that a new sequencer is built with;
     * the last letter key pressed sets it.
     */
    String currentClip;
    /**
     * 256-band analyser whose input is switched to the most recently started loop clip in
     * loopRectIns.
     */
    FFT fft = new FFT(this, 256);
    float spectrum[] = new float[256];
    /**
     * Library-wide sound object, used here only to set the master volume.
     */
    Sound manager = new Sound(this);
    fileManipulate file;
        
    /**
     * Shared step clock from 0 to 31; loops receive it halved (0 to 15) and sequencers use it
     * whole.
     */
    int loopRate = 0;
    /**
     * Master volume from 0 to 1, changed in steps of 0.1 by the + and - keys and saved in
     * data.json.
     */
    float sumVolume = 0.5f;
    /**
     * keyCode of the previous key press, used to detect a press that directly follows Shift.
     */
    int keyCodeLast;
    
    public void setup() {
        // Hue 0 to 360 with saturation and brightness 0 to 100 is the scale that the color() and
        // fill() calls in the sketch are written for; the animations below advance by a fixed step
        // each frame.
        colorMode(HSB, 360, 100, 100);
        frameRate(100);
        
        keys = new IntDict();
        ticks = new HashMap<Character, tickTockIns>();
        bgMove = new backGroundMove();
        currentClip = "_piano.wav";
        
        // The index from 1 to 10 decides both the side of the screen and the file loop<index>.wav;
        // start is false, so none of them feeds the analyser yet.
        for (int i = 1; i < 11; ++i) {
            loopRects.add(new loopRectIns(i, false));
        }
                        
        // File IO
        file = new fileManipulate();
        // Restores loops, sequencers and volume. It needs loopRects filled first, since saved
        // loops are toggled by position.
        file.readData();
        
        // Applied after readData so that the saved volume, not the default 0.5, takes effect.
        manager.volume(sumVolume);
    }
    
    public void draw() {
        // The background is drawn first because it clears the frame; everything after it is
        // layered on top.
        bgMove.update();
        
        // Show shapes
        for (int i = 0; i < shapes.size(); ++i) {
            // update both draws the shape and reports whether it is still visible; shapes that are
            // no longer visible are removed.
            if (!shapes.get(i).update()) {
                shapes.remove(i);
            }
        }
        
        // Show loop rects
        for (int i = 0; i < loopRects.size(); ++i) {
            // loopRate is recomputed at the end of draw, so these updates read the clock from the
            // previous frame, which is 0 on the first frame.
            loopRects.get(i).update(loopRate / 2);
        }
        
        // Show tickTocks
        for (tickTockIns t : ticks.values()) {
            // Sound is driven for every sequencer, while only the open one, if any, draws its
            // panel below.
            t.updateMusic(loopRate);
        }
        if (currentTick != null) {
            currentTick.updateUI(loopRate);
        }
        
        fft.analyze(spectrum);
        
        // Show spectrum
        for (int i = 0; i < 256; ++i) {
            fill(360);
            // Bins 51 to 250 fill the screen width as 200 bars, each width/200 wide, with bin 51
            // at x = 0. Each bar grows upward from the bottom edge by spectrum × 2 × height,
            // capped at 30 pixels, and the other bins get zero height.
            rect((i - 51) * width / 200, height, width / 200, (i > 50 && i < 251 ? max(-30, -spectrum[i] * height * 2) : 0));
        }
        
        // millis() / 115 advances once per 115 ms and % 32 wraps it, so a full cycle lasts 3680
        // ms; at 4000 ms, for example, 4000 / 115 = 34 and 34 % 32 = 2.
        loopRate = millis() / 115 % 32;
        
        // check clips dump
        for (int i = 0; i < soundsDump.size(); ++i) {
            // A clip is dropped only after it stops, so a sample keeps playing to its end even
            // after later presses create new ones.
            if (!soundsDump.get(i).isPlaying()) {
                soundsDump.get(i).removeFromCache();
                soundsDump.remove(i);
            }
        }
        
        VolumeUpdate();
    }
    
    public void keyPressed() {
        // Acts only when the key is new or has been released since its last press, so holding a
        // key fires its sound once.
        if (!keys.hasKey(String.valueOf(key)) || keys.get(String.valueOf(key)) == 0) {
            keys.set(String.valueOf(key), 1);   
            // show shape
            shapes.add(new shapeIns(new PVector(random(0, width), random(0, height))));
            
            // Play right music
            TuneNumPressed();
            // Each handler tests key or keyCode itself and does nothing for presses outside its
            // own set of keys.
            LoopNumPressed();
            BasicPressed();
            MusicPressed();
            VoicePressed();
            // keyCodeLast still holds the previous press because it is
            // updated only after this block. The Basic/Music/Voice handlers above have already set
            // currentClip to this letter's clip, so the new sequencer uses it.
            if (keyCodeLast == SHIFT && "zxcvbnmasdfghjklqwertyuiop".contains(String.valueOf(key))) {
                // The constructor registers the new sequencer in ticks under key, which is why its
                // result is not kept here.
                if (!ticks.containsKey(key)) {
                    new tickTockIns(currentClip, key);
                }
                // Closes the panel already open before switching, so pressing Shift and then
                // another letter moves the view rather than leaving two panels open.
                if (currentTick  != null && currentTick != ticks.get(key)) {
                    currentTick.Toggle();
                }
                // Toggle flips the open flag and returns it, so pressing the same Shift and letter
                // again closes the panel and clears currentTick.
                if (ticks.get(key).Toggle()) {
                    currentTick = ticks.get(key);
                } else {
                    currentTick = null;
                }
            }
            
            // File IO
            if (keyCode == 32) {
                file.writeData();
            }
            // Backspace switches off every running loop and drops all sequencers.
            // keyCode 32 (Space) above saves the state.
            if (keyCode == BACKSPACE) {
                for (int i = 1; i < 11; ++i) {
                    // Toggle flips the state, so it is called only on loops that are on.
                    if (loopRects.get(i - 1).loop)
                        loopRects.get(i - 1).Toggle(0);
                }
                // Cleared sequencers are no longer played by draw; data.json keeps them until
                // Space saves again.
                ticks.clear();
                currentTick = null;
            }
        }
        // Set on every press, including auto-repeats and the Shift key itself, after the handlers
        // above have read the previous value.
        keyCodeLast = keyCode;
        
        // Toggle volume
        if (key == '+') {
            // Clamped to 0..1. These two checks sit outside the held-key guard, so holding + or -
            // keeps stepping the volume.
            sumVolume = min(1, sumVolume + 0.1f);
            manager.volume(sumVolume);
        }
        if (key == '-') {
            sumVolume = max(0, sumVolume - 0.1f);
            manager.volume(sumVolume);
        }
    }
    public void keyReleased() {
        // Re-arms the key for keyPressed.
        keys.set(String.valueOf(key), 0);   
    }
    
    /**
     * Static lookups from keys to sample file names and from step numbers to playback rates.
     */
    static class Tune {
        /**
         * Maps 1 to 8 to rate multipliers close to the steps of a major scale, from unison up to
         * double speed, one octave higher; any other n falls back to 1. The number key 5 or a
         * sequencer step of 5, for example, plays at 1.49 times the normal rate.
         */
        public static float getTune(int n) {
            switch(n) {
                case 1: return 1;
                case 2: return 1.12f;
                case 3: return 1.26f;
                case 4: return 1.33f;
                case 5: return 1.49f;
                case 6: return 1.68f;
                case 7: return 1.9f;
                case 8: return 2;
            }
            return 1;
        }
        
        /**
         * Bottom-row letters map to drum samples; other characters fall back to kick.wav.
         */
        public static String getBasic(char k) {
            switch(k) {
                case 'z': return "kick.wav";
                case 'x': return "hat.wav";
                case 'c': return "snare.wav";
                case 'v': return "clap.wav";
                case 'b': return "cymbal.wav";
                case 'n': return "shaker.wav";
                case 'm': return "riser.wav";
            }
            return "kick.wav";
        }
        
        /**
         * Home-row letters map to instrument samples; other characters fall back to _piano.wav.
         */
        public static String getMusic(char k) {
            switch(k) {
                case 'a': return "_electricPiano.wav";
                case 's': return "_electricPiano2.wav";
                case 'd': return "_guitar.wav";
                case 'f': return "_piano.wav";
                case 'g': return "_organ.wav";
                case 'h': return "_violinB.wav";
                case 'j': return "_ring.wav";
                case 'k': return "_ou.wav";
                case 'l': return "_cyber.wav";
            }
            return "_piano.wav";
        }
        
        /**
         * Top-row letters map to voice samples; other characters fall back to kick.wav.
         */
        public static String getVoice(char k) {
            switch(k) {
                case 'q': return "Varien_baka.wav";
                case 'w': return "Varien_cho_sugoi.wav";
                case 'e': return "Varien_chu.wav";
                case 'r': return "Varien_desuuu.wav";
                case 't': return "Varien_fuwa_fuwa.wav";
                case 'y': return "Varien_hora.wav";
                case 'u': return "Varien_jump.wav";
                case 'i': return "Varien_kakkoii.wav";
                case 'o': return "Varien_mero_mero.wav";
                case 'p': return "Varien_nyan.wav";
            }
            return "kick.wav";
        }
    }
    
    /**
     * Replays the current clip, chosen by the last letter key, at the pitch of the number key
     * pressed.
     */
    public void TuneNumPressed() {
        // keyCodes 49 to 56 are the top-row digits 1 to 8.
        if (keyCode == 49 || keyCode == 50 || keyCode == 51 || keyCode == 52 || keyCode == 53 || keyCode == 54 || keyCode == 55 || keyCode == 56) {
            SoundFile cClip = new SoundFile(this, currentClip, true);
            // A fresh clip for each press lets repeated presses overlap; soundsDump holds it until
            // draw sees that it has finished.
            soundsDump.add(cClip);
            // key - 48 turns the digit character into 1..8; pressing 3 gives 51 - 48 = 3 and a
            // rate of 1.26.
            cClip.rate(Tune.getTune(key - 48));
            cClip.play();
        }
    }
    
    public void LoopNumPressed() {
        // keyCodes 96 to 105 are the numpad digits 0 to 9.
        if (keyCode == 96 || keyCode == 97 || keyCode == 98 || keyCode == 99 || keyCode == 100 || keyCode == 101 || keyCode == 102 || keyCode == 103 || keyCode == 104 || keyCode == 105) {
            // Numpad 1 to 9 select loops 0 to 8 through key - 49, and numpad 0 selects the tenth
            // loop at index 9. The current half-step is passed so that the loop starts on the next
            // one.
            loopRects.get(key == '0' ? 9 : key - 48 - 1).Toggle(loopRate / 2);
        }
    }
    
    /**
     * Plays a drum sample unless the previous press was Shift; in that case the press only selects
     * the sample for the sequencer being opened.
     */
    public void BasicPressed() {
        if (key == 'z' || key == 'x' || key == 'c' || key == 'v' || key == 'b' || key == 'n' || key == 'm') {
            if (keyCodeLast != SHIFT) {
                SoundFile cClip = new SoundFile(this, Tune.getBasic(key), true);
                soundsDump.add(cClip);
                cClip.play();
            }
            // currentClip is set in both cases, so it is also what the number keys replay
            // afterwards.
            currentClip = Tune.getBasic(key);
        }
    }
    
    /**
     * Same pattern as BasicPressed, applied to the instrument samples on the home row.
     */
    public void MusicPressed() {
         if (key == 'a' || key == 's' || key == 'd' || key == 'f' || key == 'g' || key == 'h' || key == 'j' || key == 'k' || key == 'l') {
             if (keyCodeLast != SHIFT) {
                 SoundFile cClip = new SoundFile(this, Tune.getMusic(key), true);
                 soundsDump.add(cClip);
                 cClip.play();
             }
             currentClip = Tune.getMusic(key);
         }
    }
    
    /**
     * Same pattern as BasicPressed, applied to the voice samples on the top row.
     */
    public void VoicePressed() {
         if (key == 'q' || key == 'w' || key == 'e' || key == 'r' || key == 't' || key == 'y' || key == 'u' || key == 'i' || key == 'o' || key == 'p') {
             if (keyCodeLast != SHIFT) {
                 SoundFile cClip = new SoundFile(this, Tune.getVoice(key), true);
                 soundsDump.add(cClip);
                 cClip.play();
             }
             currentClip = Tune.getVoice(key);
         }
    }
    
    /**
     * Draws a 200 by 20 volume bar centred at the top of the screen and filled in proportion to
     * sumVolume; a volume of 0.5 fills 100 pixels.
     */
    public void VolumeUpdate() {
        pushMatrix();
        translate(width / 2 - 100, 0);
        noFill();
        stroke(360);
        strokeWeight(2);
        rect(0, 0, 200, 20);
        fill(360);
        rect(0, 0, sumVolume * 200, 20);
        popMatrix();
    }
    
    public void mousePressed() {
        // A right click changes the pitch of a step, and any other button
        // toggles it.
        if (currentTick != null)
            currentTick.ButtonSwitch(mouseButton == RIGHT, mouseX, mouseY);
    }
    
    /**
     * Saves and restores the session as a four-entry JSON array: entry 0 holds a time stamp, entry
     * 1 the loop states, entry 2 the sequencers and entry 3 the volume.
     */
    class fileManipulate {
        JSONArray json;
        public String fileTime;
        
        public fileManipulate() {
            // Loaded once when the object is built; readData reads from this copy and writeData
            // replaces it.
            json = loadJSONArray("data.json");
        }
        
        public void readData() {
            // Entry i is restored into loopRects.get(i), so the saved array must hold no more than
            // ten entries.
            JSONArray loopArray = json.getJSONArray(1);
            for (int i = 0; i < loopArray.size(); ++i) {
                JSONObject lop = loopArray.getJSONObject(i);
                // Each entry stores its flag under its own key, loop1 to loop10. A loop that was
                // on is switched on again with its saved half-step, so it rejoins the beat at the
                // same offset it had.
                if (lop.getBoolean("loop" + (i + 1)))
                    loopRects.get(i).Toggle(lop.getInt("frontTime"));
            }
            
            JSONArray tickArray = json.getJSONArray(2);
            for (int i = 0; i < tickArray.size(); ++i) {
                JSONObject tick = tickArray.getJSONObject(i);
                // The constructor registers each sequencer in ticks. Restored panels start closed,
                // so none is shown until Shift and its letter are pressed.
                tickTockIns t = new tickTockIns(tick.getString("name"), tick.getString("key").charAt(0));
                // Each step is stored under its index as a string key, from "0" to "31".
                for (int j = 0; j < 32; ++j) {
                    t.setButton(j, tick.getInt("" + j)); 
                }
            }
            
            JSONObject vol = json.getJSONObject(3);
            // Only stored here; setup applies it to the sound output after this method returns.
            sumVolume = vol.getFloat("volume");
        }
        
        /**
         * Rebuilds the whole file from the current state, in the same layout that readData
         * expects.
         */
        public void writeData() {
            json = new JSONArray();
            String time = str(year()) + "/" + str(month()) + "/" + str(day()) + " : "
                            + str(hour()) + "/" + str(minute()) + "/" + str(second());
            JSONObject timer = new JSONObject();
            // The time stamp is only written; readData skips entry 0.
            timer.setString("Time : ", time);
            json.setJSONObject(0, timer);
            
            JSONArray loopArray = new JSONArray();
            for (int i = 0; i < loopRects.size(); ++i) {
                JSONObject lop = new JSONObject();
                lop.setBoolean("loop" + (i + 1), loopRects.get(i).loop);
                // frontTime is saved even for loops that are off, and readData uses it only for
                // loops saved as on.
                lop.setInt("frontTime", loopRects.get(i).frontTime);
                loopArray.setJSONObject(i, lop);
            }
            json.setJSONArray(1, loopArray);
            
            JSONArray tickArray = new JSONArray();
            int index = 0;
            // Sequencers are written in the HashMap's iteration order, not in key order; each
            // entry carries its own key, so readData does not depend on that order.
            for (tickTockIns t : ticks.values()) {
                JSONObject tick = new JSONObject();
                tick.setString("name", t.clip);
                for (int j = 0; j < 32; ++j) {
                    tick.setInt("" + j, t.getButton(j));
                }
                tick.setString("key", t._key);
                tickArray.setJSONObject(index, tick);
                index++;
            }
            json.setJSONArray(2, tickArray);
            
            JSONObject vol = new JSONObject();
            vol.setFloat("volume", sumVolume);
            json.setJSONObject(3, vol);
            
            saveJSONArray(json, "data.json");
        }
    }
    
    /**
     * A looping track drawn as a bar on the edge of the screen, which pulses on each beat while
     * its clip is on.
     */
    class loopRectIns {
        private PVector position;
        private SoundFile clip;
        private float scale = 1;
        private int index;
        int looprate = 0;
        
        /**
         * The half-step at which the loop was last toggled, kept for saving.
         */
        public int frontTime = -1;
        /**
         * Count of beats played since the loop started: 0 right after Toggle, then 1 to 8 once
         * running.
         */
        private int currentIdle = -1;
        /**
         * The half-step (0 to 15) at which the clip starts and from which beats are counted.
         */
        private int diffTime = -1;
        
        public boolean loop;
        /**
         * False until the clock first reaches diffTime after a Toggle.
         */
        boolean canloop = false;
        int loopState = 0; // 0 : no state ; 1 : loopIn ; 2 : loopOut
        
        public loopRectIns(int _index, boolean start) {
            index = _index;
            // Tracks 1 to 5 sit on the left edge and tracks 6 to 10 on the right, each taking a
            // fifth of the screen height from the top; index 7, for example, is at x = width, y =
            // height / 5.
            if (index > 5) {
                position = new PVector(width, (index - 6) * height / 5);
            } else {
                position = new PVector(0, (index - 1) * height / 5);
            }
            clip = new SoundFile(PlayMusic.this, "loop" + index + ".wav", true);
            if (start) fft.input(clip);
        }
        
        /**
         * time is the shared clock halved, from 0 to 15, so a beat counted below is two
         * half-steps, or 230 ms.
         */
        public void update(int time) {
            pushMatrix();
            translate(position.x, position.y);
            noStroke();
            
            if (loop) {
                // Waits for the half-step after the Toggle so that the clip starts on a step
                // boundary; jump restarts it from the beginning.
                if (time == diffTime && !canloop) {
                    canloop = true;
                    clip.jump(0.0f);
                }
                if (canloop) {
                    // Counts the half-steps elapsed since diffTime, wraps them at 16 and halves
                    // them into a beat from 0 to 7. With diffTime 5, time 9 gives (9 - 5) / 2 = 2
                    // and time 3 gives (16 - 2) / 2 = 7.
                    int dividedTime = time < diffTime ? (16 - (diffTime - time)) / 2 : (time - diffTime) / 2;
                    // Each new value advances currentIdle and starts a pulse. When dividedTime wraps
                    // back to 0, 16 half-steps after the start, currentIdle 8 wraps to 1 and the
                    // clip restarts.
                    if (currentIdle % 8 == dividedTime) {
                        currentIdle++;
                        loopState = 1;
                        if (currentIdle == 9) {
                            currentIdle = 1;
                            clip.jump(0.0f);
                        }
                    }
                    // A pulse stretches the bar horizontally by 10% a frame until it passes twice
                    // its width, which takes 8 frames, then shrinks it by 10% a frame back to its
                    // normal width.
                    if (loopState == 1) {
                        scale *= 1.1f;
                        if (scale <= 2) {
                            scale(scale, 1);
                        } else {
                            loopState = 2;
                        }
                    } else if (loopState == 2) {
                        scale *= 0.9f;
                        if (scale >= 1) {
                            scale(scale, 1);
                        } else {
                            scale(1);
                            scale = 1;
                            loopState = 0;
                        }
                    }
                }
            }
            // White while looping and black when off. Right-side bars use a negative width so they
            // extend leftward from the right edge, and each bar is 30 pixels shorter than its
            // slot, which leaves gaps between bars.
            fill(loop ? 360 : 0);
            rect(0, 0, (index > 5 ? -1 : 1) * 70, height / 5 - 30);
            
            popMatrix();
        }
        
        /**
         * Flips the loop on or off; currentHalfStep is the clock value at the press and sets where
         * playback will begin.
         */
        public void Toggle(int currentHalfStep) {
            // Playback begins one half-step later and wraps at 16, so a toggle at 15 starts the
            // clip at 0.
            diffTime = (currentHalfStep + 1) % 16;
            frontTime = currentHalfStep;
            loop = !loop;
            if (loop) {
                clip.rate(1);
                // The analyser follows whichever loop was switched on most recently.
                fft.input(clip);
            } else {
                clip.pause();
                clip.stop();
            }
            canloop = false;
            // Reset on both paths, so a loop switched on again waits for diffTime and counts its
            // beats from the start.
            currentIdle = 0;
        }
    }
    
    /**
     * Striped background that scrolls and shifts its colours once per cycle of changeTime frames.
     */
    class backGroundMove {
        private int changeTime;
        private int backColor;
        private int backColorNext;
        private int frontColor;
        private int frontColorNext;
        private int timeIdle;
        private PVector rectPos;
        private float speed;
        private float colorLerp;
        
        public backGroundMove() {
            backColor = color(random(0, 360), 40, 50);
            frontColor = color(random(0, 360), 40, 50);
            timeIdle = 0;
            changeTime = 300;
            speed = 0;
            colorLerp = 0.05f;
        }
        
        public void update() {
            ++timeIdle;
            // During the last 60 frames of each cycle the colours blend 5% a frame toward new
            // targets, which are picked on the first of those frames, frame 240.
            if (timeIdle >= changeTime - 60) {
                if (timeIdle == changeTime - 60) {
                    float r = random(0, 360);
                    backColorNext = color(r, 40, 50);
                    // The stripes take the hue opposite the background; a background hue of 300,
                    // for example, gives (300 + 180) % 360 = 120.
                    frontColorNext = color((r + 180) % 360, 40, 50);
                }
                backColor = lerpColor(backColor, backColorNext, colorLerp);
                frontColor = lerpColor(frontColor, frontColorNext, colorLerp);
                // speed is reset with the counter. It reaches about 300 by the end of a cycle,
                // which equals the stripe spacing, so dropping it back near zero moves the pattern
                // by only a pixel or two.
                if (timeIdle == changeTime) {
                    timeIdle = 0;
                    speed = 0;
                }
            }
            background(backColor);
            ++speed;
            
            // 17 wide bands placed 300 pixels apart, rotated by 0.3π and shifted right by speed
            // each frame.
            for (int i = 0; i < 17; ++i) {
                pushMatrix();
                translate(-3000 + i * 300 + speed, -1000);
                rotate(PI * 0.3f);
                fill(frontColor);
                noStroke();
                rect(0, 0, 10000, 150);
                popMatrix();
            }
        }
    }
        
    /**
     * An outline that grows from a dot, spins and fades out, drawn as a circle or as one of the
     * shapeSpecies polygons.
     */
    class shapeIns {
        private PVector position;
        private float rotation;
        private int rotDirection;
        private float scale;
        
        private int shapeType;
        private ArrayList<PVector> dots = new ArrayList<PVector>();
        private int shapeColor;
        
        public shapeIns (PVector pos) {
            // Casting random(1, 6.99) to int gives 1 to 6. Type 1 is a circle and needs no vertex
            // list.
            shapeType = (int)random(1, 6.99f);
            position = pos;
            rotation = random(0, TWO_PI);
            rotDirection = random(0, 2) < 1 ? 1 : -1;
            scale = 0.01f;
            shapeColor = color(random(0, 360), 100, 100);
            instatiate();
        }
        
        private void instatiate() {
            if (shapeType == 2) {
                // 正三角形
                dots = shapeSpecies.makeTriangle();
            } else if (shapeType == 3) {
                // 正方形
                dots = shapeSpecies.makeSquare();
            } else if (shapeType == 4) {
                // 五角星
                dots = shapeSpecies.makeStar();
            } else if (shapeType == 5) {
                // 十字形
                dots =  shapeSpecies.makeTen();
            } else if (shapeType == 6) {
                // 六芒星
                dots =  shapeSpecies.makeSix();
            }
        }
        
        /**
         * Draws one frame and returns false once the shape has faded far enough to be dropped.
         */
        public boolean update() {
            boolean live = true;
            
            if (shapeType != 1) {
                // 描画を開始
                pushMatrix();
                
                //　位置を移動
                translate(position.x, position.y);
                
                // 縁の太さと色指定
                strokeWeight(min(70.0f / (scale * 3), 30.0f));
                stroke(shapeColor);
                noFill();
                
                // スケール値を更新
                scale *= 1.2f;
                // scale grows 1.2 times per frame from 0.01 and passes 2 on the 30th frame. From
                // then on the drawn size is held at 2 while the stroke alpha, 7000 / scale, falls.
                if (scale <= 2) {
                    scale(scale);
                } else {
                    // live turns false once 7000 / scale is no longer above 0.1, that is once
                    // scale reaches 70000, about 87 frames after the shape was created.
                    live = (7000 / (scale) > 0.1f);
                    stroke(shapeColor, max(0, 7000 / (scale)));
                    scale(2);
                }
                
                //　図形を回転
                rotation += PI * random(0.001f, 0.03f) * rotDirection;
                // The angle advances by a random amount each frame, in the direction chosen at
                // construction.
                rotate(rotation);
                
                // 辺を描画
                beginShape();
                for (int i = 0; i < dots.size(); ++i) {
                    vertex(dots.get(i).x, dots.get(i).y);
                }
                endShape(CLOSE);
                
                // 描画を終了
                popMatrix();
            } else {
                // 描画を開始
                pushMatrix();
                
                //　位置を移動
                translate(position.x, position.y);
                
                // 縁の太さと色指定
                strokeWeight(min(70.0f / (scale * 3), 30.0f));
                stroke(shapeColor);
                noFill();
                
                // スケール値を更新
                scale *= 1.2f;
                // Same growth and fade rule as the polygon branch; the circle has a diameter of
                // 200 before scaling.
                if (scale <= 2) {
                    scale(scale);
                } else {
                    live = (7000 / (scale) > 0.1f);
                    stroke(shapeColor, max(0, 7000 / (scale)));
                    scale(2);
                }
                
                // 縁を描画
                circle(0, 0, 200);
                
                // 描画を終了
                popMatrix();
            }
            
            return live;
        }
    }
    
    /**
     * Vertex lists for the polygon shapes, centred on the origin so that rotation spins them in
     * place; each call builds a new list, so shapes never share vertices.
     */
    static class shapeSpecies {
        public static ArrayList<PVector> makeTriangle() {
            ArrayList<PVector> dots = new ArrayList<PVector>();
            // The corners lie about 100 pixels from the centre, since 85 is close to 100 × sin
            // 60°.
            PVector dot1 = new PVector(0, -100);
            dots.add(dot1);
            PVector dot2 = new PVector(-85, 50);
            dots.add(dot2);
            PVector dot3 = new PVector(85, 50);
            dots.add(dot3);
            return dots;
        }
        
        public static ArrayList<PVector> makeSquare() {
            ArrayList<PVector> dots = new ArrayList<PVector>();
            PVector dot1 = new PVector(-50, -50);
            dots.add(dot1);
            PVector dot2 = new PVector(50, -50);
            dots.add(dot2);
            PVector dot3 = new PVector(50, 50);
            dots.add(dot3);
            PVector dot4 = new PVector(-50, 50);
            dots.add(dot4);
            return dots;
        }
        
        public static ArrayList<PVector> makeStar() {
            ArrayList<PVector> dots = new ArrayList<PVector>();
            // Ten points alternate between outer tips and inner corners, walked clockwise on
            // screen so that closing the path draws a five-pointed star.
            PVector dot1 = new PVector(0, -56);
            dots.add(dot1);
            PVector dot6 = new PVector(17, -19.5f);
            dots.add(dot6);
            PVector dot2 = new PVector(55, -13);
            dots.add(dot2);
            PVector dot7 = new PVector(27.5f, 14.5f);
            dots.add(dot7);
            PVector dot3 = new PVector(34, 55);
            dots.add(dot3);
            PVector dot8 = new PVector(0, 36);
            dots.add(dot8);
            PVector dot4 = new PVector(-34, 55);
            dots.add(dot4);
            PVector dot9 = new PVector(-27.5f, 14.5f);
            dots.add(dot9);
            PVector dot5 = new PVector(-55, -13);
            dots.add(dot5);
            PVector dot10 = new PVector(-17, -19.5f);
            dots.add(dot10);
            return dots;
        }
        
        public static ArrayList<PVector> makeTen() {
            ArrayList<PVector> dots = new ArrayList<PVector>();
            // Twelve corners of a plus sign 140 pixels across, with arms 60 pixels wide.
            PVector dot1 = new PVector(30, -70);
            dots.add(dot1);
            PVector dot2 = new PVector(30, -30);
            dots.add(dot2);
            PVector dot3 = new PVector(70, -30);
            dots.add(dot3);
            PVector dot4 = new PVector(70, 30);
            dots.add(dot4);
            PVector dot5 = new PVector(30, 30);
            dots.add(dot5);
            PVector dot6 = new PVector(30, 70);
            dots.add(dot6);
            PVector dot7 = new PVector(-30, 70);
            dots.add(dot7);
            PVector dot8 = new PVector(-30, 30);
            dots.add(dot8);
            PVector dot9 = new PVector(-70, 30);
            dots.add(dot9);
            PVector dot10 = new PVector(-70, -30);
            dots.add(dot10);
            PVector dot11 = new PVector(-30, -30);
            dots.add(dot11);
            PVector dot12 = new PVector(-30, -70);
            dots.add(dot12);
            return dots;
        }
        
        public static ArrayList<PVector> makeSix() {
            ArrayList<PVector> dots = new ArrayList<PVector>();
            // Twelve points alternate between the outer tips and inner corners of a six-pointed
            // star.
            PVector dot1 = new PVector(0, -37);
            dots.add(dot1);
            PVector dot2 = new PVector(32, -56);
            dots.add(dot2);
            PVector dot3 = new PVector(32, -19);
            dots.add(dot3);
            PVector dot4 = new PVector(65, 0);
            dots.add(dot4);
            PVector dot5 = new PVector(32, 19);
            dots.add(dot5);
            PVector dot6 = new PVector(32, 56);
            dots.add(dot6);
            PVector dot7 = new PVector(0, 37);
            dots.add(dot7);
            PVector dot8 = new PVector(-32, 56);
            dots.add(dot8);
            PVector dot9 = new PVector(-32, 19);
            dots.add(dot9);
            PVector dot10 = new PVector(-65, 0);
            dots.add(dot10);
            PVector dot11 = new PVector(-32, -19);
            dots.add(dot11);
            PVector dot12 = new PVector(-32, -56);
            dots.add(dot12);
            return dots;
        }
    }
    
    /**
     * A 32-step sequencer tied to one letter. It replays its clip on each lit step of the shared
     * clock and draws an editable row of step buttons.
     */
    class tickTockIns {
        PVector position;
        public String clip;
        public String _key;
        private boolean open = false;
        private int tickNum = 32;
        /**
         * Step values: 0 is silent, and 1 to 8 play the clip at the Tune.getTune rate for that
         * value.
         */
        private int[] buttons = new int[tickNum];
        /**
         * Last clock step seen, so that a step triggers only once even though draw runs several
         * frames per step.
         */
        private int currentIdle = -1;
        private SoundFile sound;
        
        public tickTockIns(String clipName, char k) {
            clip = clipName;
            _key = str(k);
            // One sound object per sequencer, so a new hit restarts it and cuts off the previous
            // one.
            sound = new SoundFile(PlayMusic.this, clip, true);
            for (int i = 0; i < tickNum; ++i) {
                buttons[i] = 0;
            }
            // Registration happens here and replaces any earlier sequencer stored under the same
            // letter.
            ticks.put(k, this);
        }
        
        public void updateMusic(int time) {
            if (time != currentIdle) {
                // A hit sets the rate, restarts the clip from zero and spawns a shape, as a key
                // press does.
                if (buttons[time] != 0) {
                    sound.rate(Tune.getTune(buttons[time]));
                    sound.jump(0.0f);
                    shapes.add(new shapeIns(new PVector(random(0, width), random(0, height))));
                }
                currentIdle = time;
            }
        }
        
        /**
         * The panel spans from x = 70 to width - 70, is 100 pixels tall and is centred vertically;
         * time picks the highlighted column.
         */
        public void updateUI(int time) {
            // background
            pushMatrix();
            translate(70, height / 2 - 50);
            fill(color(100, 50, 100, 50));
            stroke(0);
            strokeWeight(1);
            rect(0, 0, width - 140, 100);
            popMatrix();
            
            // time indicator
            pushMatrix();
            // Positions use integer maths in the order i × (width - 140) / 32. With a width of
            // 1920, step 4 starts at 70 + 7120 / 32 = 70 + 222 = 292.
            translate(70 + time * (width - 140) / tickNum, height / 2 - 50);
            fill(color(100, 0, 100, 100));
            noStroke();
            rect(0, 0, (width - 140) / tickNum, 100);
            popMatrix();
            
            //buttons
            for (int i = 0; i < tickNum; ++i) {
                pushMatrix();
                translate(70 + i * (width - 140) / tickNum + 3, height / 2 - 25);
                // Lit steps are coloured and show their pitch number, and every fourth step is
                // more saturated to mark groups of four.
                fill(color((buttons[i] != 0 ? 200 : 0), (i % 4 == 0 ? 80 : 50), (buttons[i] != 0 ? 100 : 50), 100));
                stroke(0);
                strokeWeight(1);
                rect(0, 0, (width - 140) / tickNum - 6, 50);
                if (buttons[i] != 0) {
                    fill(0, 0, 100, 100);
                    textSize(40);
                    text(str(buttons[i]), 11, 4, (width - 140) / tickNum - 6, 50);
                }
                popMatrix();
            }
        }
        
        public boolean Toggle() {
            open = !open;
            return open;
        }
        
        /**
         * Hit-tests the same 3-pixel-inset rectangles that updateUI draws. A right click cycles a
         * lit step's pitch from 1 up to 8 and then back to 1, since 8 % 8 + 1 = 1, and ignores an
         * empty step. Any other button switches a step between off and 1, so turning a step back
         * on resets its pitch.
         */
        public void ButtonSwitch(boolean tune, float x, float y) {
            for (int i = 0; i < tickNum; ++i) {
                if (x >= 70 + i * (width - 140) / tickNum + 3 && x <= 70 + (i + 1) * (width - 140) / tickNum - 3) {
                    if (y >= height / 2 - 25 && y <= height / 2 + 25) {
                        if (tune && buttons[i] == 0) continue;
                        if (tune)
                            buttons[i] = buttons[i] % 8 + 1;
                        else
                            buttons[i] = buttons[i] == 0 ? 1 : 0;
                        // Stops at the first hit; the gaps between insets keep two neighbouring
                        // buttons from both matching.
                        break;
                    }
                }
            }
        }
        
        public int getButton(int index) {
            return buttons[index];
        }
        
        public void setButton(int index, int n) {
            buttons[index] = n;
        }
    }
    
    /**
     * Processing needs fullScreen and smooth to be called here, before setup, when the sketch runs
     * as a plain Java program.
     */
    public void settings() {
        fullScreen();
        smooth();
    }
    
    /**
     * Starts the sketch by its class name and appends any command-line arguments.
     */
    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[] { "PlayMusic" };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
