import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import server.SocialServer;

/**
 * Runs the app in MicroEmulator's headless mode inside the test JVM and presses its keys as a
 * person would. Each test class runs in a JVM of its own (see the pom), so one start a class.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    private static Common emulator;
    public static SocialServer server;
    /** When set before start, the phone's file system: each folder in it is one of its roots. */
    public static java.io.File files;

    /**
     * Starts the MIDlet from target/social.jad's properties on a new in-memory record store, as
     * org.microemu.app.Headless does.
     */
    public static void start() {
        try {
            emulator = (Common) get(Headless.class, new Headless(), "emulator");
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory",
                    "--appclassloader", "system", "AppLink", "--propertiesjad", "target/social.jad"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // The stand-in phone's capture properties, as the start script sets them.
            java.util.Properties phone = new java.util.Properties();
            java.io.InputStream in = new java.io.FileInputStream("stubs/phone.properties");
            phone.load(in);
            in.close();
            System.getProperties().putAll(phone);
            if (files != null) {
                java.util.Map root = new java.util.HashMap();
                root.put("fsRoot", files.getAbsolutePath());
                emulator.registerImplementation("files.PhoneFileSystem", root, false);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        launch();
    }

    /** Starts the server stand-in as the app's HTTP proxy, then the app. */
    public static void startWithServer() {
        try {
            server = new SocialServer(0, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        start();
    }

    /** Waits for the app to end, then starts it again on the same record store. */
    public static void restart() {
        final AppLink old = AppLink.midlet;
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(old) == null || top() == null;
            }
        });
        AppLink.midlet = null;
        // A phone starts the app in a fresh VM: the old canvas belongs to the ended MIDlet's display.
        set(MainCanvas.class, null, "instance", null);
        launch();
    }

    private static void launch() {
        emulator.initMIDlet(true);
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return AppLink.midlet != null && MainCanvas.getInstance() != null;
            }
        });
    }

    /** Chooses the phone's language on a first start and waits for the main screen. */
    public static void toMainScreen() {
        waitForTop(LanguageScreen.class);
        press(SELECT);
        waitForTop(BannerScreen.class);
    }

    /** From the main screen, moves to tab index with right and left. */
    public static Scene tab(int index, Class scene) {
        while (true) {
            final int current = ((Integer) get(MainScreen.class, main(), "currentIndex")).intValue();
            if (current == index) {
                return waitForTop(scene);
            }
            waitForTop(main().screens[current].getClass());
            press(index > current ? RIGHT : LEFT);
            waitFor("the next tab", new Condition() {
                public boolean holds() {
                    return ((Integer) get(MainScreen.class, main(), "currentIndex")).intValue() != current;
                }
            });
        }
    }

    /** Multi-tap: each letter or digit is its key pressed as often as it stands in the key's row. */
    public static void type(String text) {
        String[] keys = {" :()\u00bf?0", ".,1", "abc2", "def3", "ghi4", "jkl5", "mn\u00f1o6", "pqrs7", "tuv8", "wxyz9"};
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (int key = 0; key < keys.length; key++) {
                int at = keys[key].indexOf(c);
                if (at >= 0) {
                    if (key == last) {
                        pause(1100);
                    }
                    press('0' + key, at + 1);
                    last = key;
                    break;
                }
            }
        }
    }

    /** Digits into a digit field: one press a digit. */
    public static void typeDigits(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && digits.charAt(i) == digits.charAt(i - 1)) {
                pause(1100);
            }
            press(digits.charAt(i));
        }
    }

    /** Selects a text row, types into it and leaves it. */
    public static void fill(String text) {
        press(SELECT);
        type(text);
        press(SELECT);
    }

    /** Waits for a message box, gives its text and closes it with select. */
    public static String message() {
        final MessageBox box = (MessageBox) waitForTop(MessageBox.class);
        String text = box.text;
        press(SELECT);
        waitFor("the message to close", new Condition() {
            public boolean holds() {
                return top() != box;
            }
        });
        return text;
    }

    /**
     * One press and release, as the emulator delivers a key of the phone's keypad. The screens
     * keep one pending key and read it once a loop pass, so presses are spaced well apart.
     */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(AppLink.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(250);
    }

    /** Moves a list's cursor to a row and selects it. */
    public static void choose(OptionList list, int row) {
        int cursor = list.cursor;
        press(row > cursor ? DOWN : UP, Math.abs(row - cursor));
        press(SELECT);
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

    /**
     * Waits until the condition holds, and still holds 300 ms later with the same scene on top: a
     * screen that fetches several things in a row shows LoadingScreen in between.
     */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Scene before = top();
            if (condition.holds()) {
                pause(300);
                if (top() == before && condition.holds()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; top scene: " + top());
            }
            pause(50);
        }
    }

    /** On an open sign-in form: name, password, then the create account row. */
    public static void createAccount(String name, String password) {
        fill(name);
        press(DOWN);
        fill(password);
        press(DOWN, 2);
        press(SELECT);
    }

    /** Creates an account on the profile tab and waits for its records. */
    public static void signUp(String name, String password) {
        tab(1, ProfileScreen.class);
        createAccount(name, password);
        message();
        waitFor("the saved user", new Condition() {
            public boolean holds() {
                return RecordStorage.loadRecord("Userdata") != null && MainScreen.userId > 0;
            }
        });
    }

    /**
     * One request to the server stand-in as another phone would send it (ints, UTF strings and
     * raw bytes in the order given); gives the payload after the status int.
     */
    public static java.io.DataInputStream post(String section, int userId, String password, int op, Object[] fields) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeUTF("1.0.0-Nokia");
            out.writeUTF("UK");
            out.writeUTF("");
            out.writeInt(userId);
            out.writeUTF(password);
            out.writeInt(op);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i] instanceof Integer) out.writeInt(((Integer) fields[i]).intValue());
                else if (fields[i] instanceof String) out.writeUTF((String) fields[i]);
                else out.write((byte[]) fields[i]);
            }
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(
                    "http://127.0.0.1:" + server.port() + "/MobileSupport/" + section).openConnection(java.net.Proxy.NO_PROXY);
            http.setDoOutput(true);
            http.getOutputStream().write(bytes.toByteArray());
            java.io.DataInputStream in = new java.io.DataInputStream(
                    new java.io.ByteArrayInputStream(readAll(http.getInputStream())));
            in.readInt();
            return in;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers an account as another phone would; gives its id. */
    public static int register(String name, String password) {
        try {
            return post("Usuarios", 0, password, 4, new Object[] {name, ""}).readInt();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Asks a user to be a contact, as the asker's phone would. */
    public static void ask(int from, String password, int to, String text) {
        post("Contactos", from, password, 10, new Object[] {to, text});
    }

    /** Answers a request, as the asked user's phone would: accept or reject. */
    public static void answer(int user, String password, int asker, boolean accept) {
        post("Contactos", user, password, 11, new Object[] {asker, accept ? 1 : 0});
    }

    /** Uploads an item as its owner's phone would; gives its id. */
    public static int upload(int userId, String password, int kind, String title, int privacy, byte[] data) {
        try {
            return post("Contenidos", userId, password, 1,
                    new Object[] {kind, kind == 4 ? "png" : "amr", title, "about " + title, privacy, data}).readInt();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small PNG of one colour. */
    public static byte[] png(int rgb) {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a user's profile the way the contacts tab does, on a thread of its own. */
    public static ProfileScreen viewProfile(final int id, final String name, final boolean contact) {
        final ProfileScreen other = new ProfileScreen();
        new Thread() {
            public void run() {
                other.openProfile(id, name, contact);
                try {
                    other.run();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }.start();
        waitFor("the profile", new Condition() {
            public boolean holds() {
                return top() == other && ((Integer) get(other, "screenState")).intValue() == 2;
            }
        });
        return other;
    }

    /** The stand-in server's record of a user, to look at or change as another phone would. */
    public static Object serverUser(String name) {
        try {
            java.lang.reflect.Method byName = SocialServer.class.getDeclaredMethod("byName", String.class);
            byName.setAccessible(true);
            return byName.invoke(server, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    public static void set(Object target, String name, Object value) {
        set(target.getClass(), target, name, value);
    }

    public static void set(Class type, Object target, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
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

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) bytes.write(b);
        return bytes.toByteArray();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
