/*
 * Checks the main menu, the settings screen and the sound calls on a MIDlet that Phone starts once
 * and restarts in one test. The tests share that run, so each test that turns the music off turns
 * it back on before it ends, and the menu selection is returned to entry 0. setMusic goes from the
 * main menu to settings (screen 8) and back, and flips the choice only when it differs from the
 * wanted value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.nokia.mid.sound.Sound;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /** Opens settings from the main menu, picks on or off with left/right and confirms. */
    private static void setMusic(boolean on) {
        // Two downs reach settings only when the selection starts at entry 0.
        Phone.press(-2, 2);
        Phone.press(-5);
        Phone.waitForScreen(8);
        // One left/right press flips the choice, so pressing only on a mismatch always lands on
        // the wanted value.
        if ((Boolean) Phone.get("musicOn") != on) {
            Phone.press(-4);
        }
        Phone.press(53);
        Phone.waitForScreen(3);
        assertEquals(on, Phone.midlet.musicOn);
    }

    @Test
    public void startShowsLoadingAndLogosThenMenuWithMusic() {
        // The list is cut at the first loading screen (1), and then 2 and 3 must each follow once.
        assertEquals(Arrays.asList(1, 2, 3), Phone.statesSeen.subList(Phone.statesSeen.indexOf(1), Phone.statesSeen.size()));
        Phone.waitFor("menu music", () -> Phone.midlet.isSoundPlaying(), 2000);
        assertEquals(0, Phone.midlet.getSoundState());
    }

    @Test
    public void menuWrapsOverSixEntriesAndContinueWithoutSaveStays() {
        // Up from entry 0 wraps to 5, and key 8 wraps back to 0.
        Phone.press(-1);
        assertEquals(5, Phone.getInt("selectedMenuItem"));
        Phone.press(56);
        assertEquals(0, Phone.getInt("selectedMenuItem"));
        for (int entry = 1; entry <= 6; entry++) {
            // Key 8 and -2 both move down; six moves, alternating between them, wrap back to 0.
            Phone.press(entry % 2 == 0 ? -2 : 56);
            assertEquals(entry % 6, Phone.getInt("selectedMenuItem"));
        }
        // Key 2 moves up: five steps back from 0 wrap to 1, Continue.
        Phone.press(50, 5);
        assertEquals(1, Phone.getInt("selectedMenuItem"));
        Phone.press(-5);
        // With no save, select leaves the menu on screen 3 even after 600 ms.
        Phone.sleep(600);
        assertTrue(Phone.atScreen(3));
        assertEquals(1, Phone.getInt("selectedMenuItem"));
        // Five downs from 1 give 0, where the other tests expect to start.
        Phone.press(-2, 5);
    }

    @Test
    public void settingsTurnMusicOffAndTheMenuStaysSilent() {
        setMusic(false);
        Phone.sleep(1000);
        assertFalse(Phone.midlet.isSoundPlaying());
        assertEquals(1, Phone.midlet.getSoundState());
        // With the music off, a play call leaves the state stopped.
        Phone.midlet.playSound(0, -1);
        Phone.sleep(300);
        assertEquals(1, Phone.midlet.getSoundState());
        setMusic(true);
        Phone.waitFor("menu music", () -> Phone.midlet.isSoundPlaying(), 2000);
    }

    @Test
    public void exitSavesTheMusicSettingForTheNextStart() {
        setMusic(false);
        Main first = Phone.exitFromMenu(-6);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != first, 5000);
        // The settings record holds 0 for music off.
        assertArrayEquals(new byte[] {0}, first.loadRecord(true, 1));
        Phone.start();
        assertNotSame(first, Phone.midlet);
        // The new run reads the saved setting, so its menu starts silent.
        assertFalse(Phone.midlet.musicOn);
        assertFalse(Phone.midlet.isSoundPlaying());
        setMusic(true);
    }

    @Test
    public void soundsReportWhatTheyDo() {
        Phone.waitFor("menu music", () -> Phone.midlet.isSoundPlaying(), 2000);
        Phone.midlet.playSound(3, 1);
        Phone.waitFor("sound 3", () -> Phone.midlet.soundManager.currentIndex == 3 && Phone.midlet.getSoundState() == 0, 2000);
        // Only the background music counts as playing.
        assertFalse(Phone.midlet.isSoundPlaying());
        Phone.midlet.stopSound(3);
        assertEquals(1, Phone.midlet.getSoundState());
        // The menu starts its music again once the sound in use has stopped.
        Phone.waitFor("menu music again", () -> Phone.midlet.isSoundPlaying() && Phone.midlet.getSoundState() == 0, 2000);
        Phone.midlet.stopSound(0);
        // Sound 0's device stops, and the menu then starts it again.
        assertEquals(1, Phone.midlet.soundManager.sounds[0].getState());
        Phone.waitFor("menu music again", () -> Phone.midlet.isSoundPlaying(), 2000);
        // Two plays in quick succession each play their own sound; with the music off the menu
        // leaves them alone.
        setMusic(false);
        Sound[] sounds = Phone.midlet.soundManager.sounds;
        // Each round stops both sounds first, so both must enter the playing state anew.
        for (int time = 0; time < 5; time++) {
            sounds[2].stop();
            sounds[3].stop();
            Phone.midlet.soundManager.play(2, 1);
            Phone.midlet.soundManager.play(3, 1);
            Phone.waitFor("sounds 2 and 3", () -> sounds[2].getState() == 0 && sounds[3].getState() == 0, 1000);
        }
        sounds[2].stop();
        sounds[3].stop();
        setMusic(true);
        Phone.waitFor("menu music again", () -> Phone.midlet.isSoundPlaying(), 2000);
    }
}
