/*
 * Drives the game inside MicroEmulator's headless phone by reflection: boot starts it once and
 * stops its thread, and frame then repeats one pass of the game loop for the tests. get, set and
 * call reach private fields and methods anywhere up the class chain. pixel reads the image that
 * frame paints, and resourceLine reads script and help text straight from the resources, for
 * comparison with what the screens split. All state is static and shared by every test in the run.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless phone once and lets its own loop play the logos up
 * to the start screen. Then the loop is stopped and the tests run its frames one at a time: keys
 * go through KeyCanvas, a pending screen change through GameEngine, and every frame is painted.
 */
final class TestPhone {
    /**
     * Key codes the game's canvas receives; 42 is Canvas.KEY_STAR, the '*' key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CHOOSE = -6, BACK = -7, STAR = 42;

    static GameEngine engine;
    static KeyCanvas canvas;
    /**
     * boot creates this as 128 by 128, and frame paints every frame onto it.
     */
    static Image screen = null;
    /** The screen the game's own loop reached after the logos. */
    static MenuScreen startScreen;

    static synchronized GameEngine boot() throws Exception {
        // Boots only once; every later call returns the same engine.
        if (engine != null) {
            return engine;
        }
        // Loading the MIDlet with the system class loader makes its classes the same ones the
        // tests cast to.
        Headless.main(new String[] {"--appclassloader", "system", "MainMIDlet"});
        MainMIDlet midlet = null;
        // Waits up to 200 × 50 ms for the MIDlet to start.
        for (int i = 0; i < 200 && midlet == null; i++) {
            Thread.sleep(50);
            midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        engine = (GameEngine) get(midlet, "controller");
        canvas = (KeyCanvas) get(engine, "canvas");
        // Waits up to 300 × 50 ms while the logos play, until the engine's current screen is a
        // menu screen.
        for (int i = 0; i < 300 && !(get(engine, "currentScreen") instanceof MenuScreen); i++) {
            Thread.sleep(50);
        }
        startScreen = (MenuScreen) get(engine, "currentScreen");
        // Stopping and joining the game's thread leaves frame as the only driver, so no frames run
        // behind the tests.
        engine.setRunning(false);
        ((Thread) get(engine, "gameThread")).join(5000);
        screen = Image.createImage(128, 128);
        return engine;
    }

    /**
     * One pass of GameEngine.run's loop, with key pressed and released before it; the frame is
     * also painted on an image of the screen that the tests read.
     */
    static void frame(int key) throws Exception {
        // Press and release both happen before polling, so the frame sees a key that was pressed
        // and already let go.
        if (key != 0) {
            call(canvas, "keyPressed", key);
            call(canvas, "keyReleased", key);
        }
        call(engine, "pollInput");
        // A pending screen change is applied before update, so the new screen updates and renders
        // in this same frame.
        if (engine.getPendingState() != GameEngine.STATE_NONE) {
            call(engine, "applyPendingState");
        }
        screen().update(((Integer) get(engine, "keys")).intValue(), ((Integer) get(engine, "lastKey")).intValue());
        canvas.repaintNow();
        engine.render(screen.getGraphics());
    }

    /** A key after a frame without one, as the screens take a key only once it was let go. */
    static void press(int key) throws Exception {
        // The empty frame first makes a repeated key count as released between presses.
        frame(0);
        frame(key);
    }

    /** Moves the map cursor one tile: a step takes two frames. */
    static void step(int key) throws Exception {
        frame(key);
        frame(0);
    }

    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame(0);
        }
    }

    static Entity screen() throws Exception {
        return (Entity) get(engine, "currentScreen");
    }

    /** Opens a screen the way the game does: 1 the menu, 2 a new game, 3 the next mission. */
    static Entity open(int pendingState) throws Exception {
        boot();
        engine.setPendingState(pendingState);
        // One frame applies the change; the new current screen is returned.
        frame(0);
        return screen();
    }

    /** A new game with mission 1's intro skipped, on the map with the cursor on the headquarters. */
    static BattleScreen newBattle() throws Exception {
        BattleScreen battle = (BattleScreen) open(GameEngine.STATE_LEVEL_START);
        // CHOOSE leaves mission 1's intro.
        press(CHOOSE);
        return battle;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the tests compare 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    /** Line n (from 0) of a UTF-16LE resource, decoded without the game's reader. */
    static String resourceLine(String path, int n) throws Exception {
        InputStream in = TestPhone.class.getResourceAsStream(path);
        // available() is taken as the resource's whole length, and the loop reads until the array
        // is full.
        byte[] data = new byte[in.available()];
        int read = 0;
        while (read < data.length) {
            read += in.read(data, read, data.length - read);
        }
        // The byte-order mark is removed and the text is split at CRLF; an n past the last line
        // throws ArrayIndexOutOfBoundsException.
        return new String(data, "UTF-16LE").replace("\uFEFF", "").split("\r\n")[n];
    }

    /** A text as the screen cut it into lines, joined again. */
    static String joined(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    static Vector units(BattleScreen battle, int side) throws Exception {
        // Side 2 gives the player's list; any other side gives the enemy list.
        return (Vector) get(battle, side == 2 ? "playerUnits" : "enemyUnits");
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Searches the class and then each superclass, so a parent's private fields are found; the
        // first match wins.
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only, so among overloads the first one
                // declared with that count is called; int arguments arrive boxed and invoke
                // unboxes them.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
