import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts Main in MicroEmulator without a window, as the phone starts it, and presses keys into the
 * running GameCanvas; the game's private fields are read and set through reflection.
 */
final class Phone {

    static Main midlet;
    static GameCanvas canvas;
    /** The screens seen, in order, while the last start ran up to the main menu. */
    static List<Integer> statesSeen = new ArrayList<>();

    private Phone() {
    }

    /** Starts the MIDlet, or starts it again after it ended, and waits for the main menu. */
    static void start() {
        Main before = (Main) (MIDletBridge.getCurrentMIDlet() instanceof Main ? MIDletBridge.getCurrentMIDlet() : null);
        if (MIDletBridge.getMicroEmulator() == null) {
            // Headless keeps the record stores in memory for as long as this JVM runs.
            Headless.main(new String[] {"--appclassloader", "system", "Main"});
        } else {
            // A phone starts the MIDlet in a fresh VM; with the system class loader the statics
            // of the last run are still here, so they go back to their first values.
            GameCanvas.gameState = 0;
            GameCanvas.prevGameState = 0;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Main
                && MIDletBridge.getCurrentMIDlet() != before, 10000);
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        statesSeen.clear();
        waitFor("the main menu", () -> {
            int state = GameCanvas.gameState;
            if (statesSeen.isEmpty() || statesSeen.get(statesSeen.size() - 1) != state) {
                statesSeen.add(state);
            }
            return atScreen(3);
        }, 30000);
    }

    /** Picks new game in the main menu, skips the plot with select and waits for play. */
    static void newGame() {
        press(-5);
        waitForScreen(4);
        press(-5);
        waitForScreen(5);
        waitFor("play", () -> getInt("mainProcIndex") == 0 && !(Boolean) get("switchingState"), 10000);
    }

    /** Opens the pause menu, which the left soft key opens only while the player is idle. */
    static void pause() {
        waitFor("the pause menu", () -> {
            press(-6);
            return getInt("mainProcIndex") == 1;
        }, 10000);
    }

    /**
     * Runs the set-up in the pause menu, where the game loop leaves the player and the monsters
     * alone, and resumes with the right soft key.
     */
    static void whilePaused(Runnable setup) {
        pause();
        setup.run();
        press(-7);
        waitFor("play", () -> getInt("mainProcIndex") == 0, 5000);
    }

    /** Takes the pause menu's last entry back to the main menu. */
    static void quitToMenu() {
        pause();
        press(-1);
        press(-5);
        waitForScreen(3);
    }

    /** Takes the main menu's last entry with the given confirm key and waits for the loop to end. */
    static Main exitFromMenu(int confirmKey) {
        Main ended = midlet;
        Thread loop = (Thread) get(Main.class, ended, "gameThread");
        press(-1);
        press(confirmKey);
        waitFor("the game loop to end", () -> !loop.isAlive(), 5000);
        return ended;
    }

    static boolean atScreen(int gameState) {
        return GameCanvas.gameState == gameState && !(Boolean) get(GameCanvas.class, null, "changingState");
    }

    static void waitForScreen(int gameState) {
        waitFor("screen " + gameState, () -> atScreen(gameState), 30000);
    }

    /** Presses and holds a key for two frames, so the game loop sees it before it is released. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        sleep(250);
        canvas.keyReleased(keyCode);
        sleep(50);
    }

    static void press(int keyCode, int times) {
        for (int time = 0; time < times; time++) {
            press(keyCode);
        }
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        return get(GameCanvas.class, canvas, name);
    }

    static int getInt(String name) {
        return (Integer) get(name);
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(GameCanvas.class, name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Class<?> type, Object owner, String name) {
        try {
            return field(type, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
