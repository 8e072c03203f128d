import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the app in MicroEmulator's headless mode inside the test JVM and presses its keys as a
 * person would. Each test class runs in a JVM of its own (see the pom), so one start a class.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    /** Starts the MIDlet from target/social.jad's properties on a new in-memory record store. */
    public static void start() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "AppLink", "--propertiesjad", "target/social.jad"});
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return AppLink.midlet != null && MainCanvas.getInstance() != null;
            }
        });
    }

    /** One press and release, as the emulator delivers a key of the phone's keypad. */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(AppLink.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(150);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** The scene that gets the keys now. */
    public static Scene top() {
        Scene[] stack = (Scene[]) get(MainCanvas.class, null, "stack");
        int size = ((Integer) get(MainCanvas.class, null, "stackSize")).intValue();
        return size == 0 ? null : stack[size - 1];
    }

    /** The main screen, which Init starts under every other scene. */
    public static MainScreen main() {
        return (MainScreen) ((Scene[]) get(MainCanvas.class, null, "stack"))[1];
    }

    public static Scene waitForTop(final Class scene) {
        waitFor(scene.getName() + " on top", new Condition() {
            public boolean holds() {
                Scene top = top();
                return top != null && top.getClass() == scene && top.active;
            }
        });
        return top();
    }

    /** The header line that MainScreen shows, without its trailing space. */
    public static String header() {
        String[] lines = (String[]) get(MainScreen.class, null, "headerLines");
        return lines == null ? null : lines[0].trim();
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; top scene: " + top());
            }
            pause(50);
        }
    }

    public static Object get(Class type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
