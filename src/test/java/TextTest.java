/*
 * Checks the text screens: plot scrolling and its skip into level 1, the scroll bounds of help and
 * about, and that the loaded text and script arrays equal what Main's loaders return. Each test
 * starts and ends on the main menu of the shared run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    private static String[][] pages() {
        return (String[][]) Phone.get("textPages");
    }

    @Test
    public void plotScrollsTheStoryThenTheGameStartsOnLevelOne() {
        // Key 5 on entry 0 starts a new game, which opens the plot on screen 4.
        Phone.press(53);
        Phone.waitForScreen(4);
        assertArrayEquals(Phone.midlet.loadText(0), pages()[0]);
        int scroll = Phone.getInt("textScroll");
        Phone.waitFor("the plot to scroll", () -> Phone.getInt("textScroll") > scroll, 2000);
        // Holding the right soft key raises the scroll speed to 4 while it is held.
        Phone.canvas.keyPressed(-7);
        assertEquals(4, Phone.getInt("scrollSpeed"));
        Phone.waitFor("the end of the plot", () -> (Boolean) Phone.get("plotScrollDone"), 20000);
        Phone.canvas.keyReleased(-7);
        // At 15 per text line, the plot ends only after every line has scrolled past.
        assertTrue(Phone.getInt("textScroll") >= pages()[0].length * 15);
        Phone.press(56);
        Phone.waitForScreen(5);
        int[] player = Phone.ints("playerStats");
        assertEquals(1, Phone.getInt("level"));
        assertEquals(18, player[4]);
        assertEquals(3, player[5]);
        // The level-1 map is 40 by 40 tiles, one byte each.
        assertEquals(40 * 40, ((byte[]) Phone.get("tileMap")).length);
        Phone.quitToMenu();
    }

    @Test
    public void helpAndAboutScrollWithinTheirLinesAndReturnToTheMenu() {
        Phone.press(-1, 2);
        Phone.press(-5);
        Phone.waitForScreen(6);
        String[] help = pages()[1];
        assertArrayEquals(Phone.midlet.loadText(1), help);
        Phone.press(-2, help.length);
        // Scrolling stops 8 lines before the end, so extra downs do nothing, and as many ups
        // return to 0.
        assertEquals(help.length - 8, Phone.getInt("listScroll"));
        Phone.press(50, help.length);
        assertEquals(0, Phone.getInt("listScroll"));
        Phone.press(-5);
        Phone.waitForScreen(3);

        Phone.press(-2, 3);
        Phone.press(53);
        Phone.waitForScreen(7);
        String[] about = pages()[2];
        assertArrayEquals(Phone.midlet.loadText(2), about);
        // Key 8 scrolls down like -2, and one up from the end gives length - 9.
        Phone.press(56, about.length);
        assertEquals(about.length - 8, Phone.getInt("listScroll"));
        Phone.press(-1);
        assertEquals(about.length - 9, Phone.getInt("listScroll"));
        Phone.press(-6);
        Phone.waitForScreen(3);
    }

    @Test
    public void scriptsFileHoldsTheGameScriptsAndIndexesPastTheCountGiveNull() {
        short[][] scripts = (short[][]) Phone.get("scriptData");
        for (int index = 0; index < scripts.length; index++) {
            assertArrayEquals(scripts[index], Phone.midlet.loadScript(index));
        }
        // One past the last script, and text 4 after pages 0 to 3, both give null.
        assertNull(Phone.midlet.loadScript(scripts.length));
        assertNull(Phone.midlet.loadText(4));
        assertTrue(Phone.atScreen(3));
    }
}
