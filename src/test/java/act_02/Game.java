package act_02;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Boots act_02.Start headless in MicroEmulator, in this JVM, and drives the game canvas with
 * key events. The game's classes live in the emulator's MIDlet class loader, so their state is
 * read by reflection.
 */
class Game {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35,
            ZERO = 48, THREE = 51, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    final Canvas canvas;

    private Game(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the MIDlet and waits until its canvas is shown. */
    static Game boot() throws Exception {
        PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
        Class.forName("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[]{"--rms", "memory", "--logCallLocation", "false",
                        "--appclasspath", "target/classes", "act_02.Start"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Canvas, 20000);
        return new Game((Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }

    /** Boots and goes from the music prompt (silent) through the menu into level 0. */
    static Game newGame() throws Exception {
        Game game = boot();
        game.waitScreen(7);
        game.tap(SOFT_RIGHT);
        game.waitScreen(1);
        game.choose(0);
        waitFor(() -> game.num("screenState") == 5 && game.num("gameState") == 2, 20000);
        return game;
    }

    /** What the game printed: the console less the emulator's own lines. */
    static String gameOutput() {
        String text;
        synchronized (console) {
            text = console.toString();
        }
        return text.replaceAll("(?m)^(Loading MIDlet|headless arguments|javax.sound|Caused by|\\s).*(\\n|$)", "");
    }

    /** Chooses main-menu entry {@code index} (0 new game, 1 music, 2 help, 3 exit). */
    void choose(int index) throws InterruptedException {
        while (num("menuIndex") != index) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    void waitScreen(int screen) throws InterruptedException {
        waitFor(() -> num("screenState") == screen, 20000);
    }

    void waitState(int state) throws InterruptedException {
        waitFor(() -> num("screenState") == 5 && num("gameState") == state, 20000);
    }

    /** Pages through the open dialog until play goes on. */
    void readDialog() throws InterruptedException {
        waitState(5);
        while (num("gameState") != 2) {
            tap(FIRE);
        }
    }

    /** Touches level exit {@code row} the way the hero's rectangle does, and waits for that level. */
    void takeExit(int row) throws Exception {
        short[] exit = ((short[][]) stat("GameResources", "exitTable"))[row];
        call(canvas, "checkExits", new int[]{exit[0], exit[1], exit[2], exit[3]});
        waitFor(() -> num("levelId") == exit[4] && num("screenState") == 5, 20000);
    }

    void press(int key) {
        key("keyPressed", key);
    }

    void release(int key) {
        key("keyReleased", key);
    }

    private void key(String method, int key) {
        try {
            call(canvas, method, key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses a key until the game has read it (or for three frames), then releases it. */
    void tap(int key) throws InterruptedException {
        press(key);
        long end = System.currentTimeMillis() + 180;
        while (num("keyAction") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        release(key);
        Thread.sleep(70);
    }

    /** Holds a key until the condition holds. */
    void hold(int key, BooleanSupplier condition, long millis) throws InterruptedException {
        press(key);
        try {
            waitFor(() -> {
                if (num("keyAction") == 0) {
                    press(key);
                }
                return condition.getAsBoolean();
            }, millis);
        } finally {
            release(key);
        }
    }

    /** Turns the hero toward a sprite with a one-frame tap of left or right. */
    void turnTo(Object sprite) throws InterruptedException {
        int right = ((Number) get(sprite, "posX")).intValue() > num("player.posX") ? 1 : 0;
        if (num("player.facing") != right) {
            tap(right == 1 ? RIGHT : LEFT);
        }
    }

    void holdFor(int key, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        hold(key, () -> System.currentTimeMillis() >= end, millis + 1000);
    }

    Object get(String path) {
        return get(canvas, path);
    }

    /** Reads a dotted path of fields and [index] steps, e.g. "player.posX" or "actors[1].kind". */
    static Object get(Object obj, String path) {
        for (String step : path.split("\\.")) {
            String name = step.replaceAll("\\[.*", "");
            if (!name.isEmpty()) {
                obj = field(obj, name);
            }
            for (String index : step.replaceAll("^[^\\[]*", "").replace("]", "").split("\\[")) {
                if (!index.isEmpty()) {
                    obj = Array.get(obj, Integer.parseInt(index));
                }
            }
        }
        return obj;
    }

    int num(String path) {
        return ((Number) get(path)).intValue();
    }

    boolean is(String path) {
        return (Boolean) get(path);
    }

    /** Calls a method of a game object, e.g. call(get("player"), "hurt", 1). */
    static Object call(Object obj, String name, Object... args) throws Exception {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object obj, String name) {
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj instanceof Class ? null : obj);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A static field of a game class, e.g. stat("GameResources", "exitTable"). */
    Object stat(String cls, String name) throws ClassNotFoundException {
        return field(Class.forName("act_02." + cls, true, canvas.getClass().getClassLoader()), name);
    }
}
