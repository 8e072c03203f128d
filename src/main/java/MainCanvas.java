/*
 * Provides the single full-screen canvas and a stack of Scene objects that it paints and sends
 * keys to. show creates and configures the canvas once and makes it current; scenes push
 * themselves via Scene.run and pop when done. paint draws an optional one-shot overlay, then every
 * active scene from bottom to top, then a message bar, while keyPressed maps the raw code and
 * passes it only to the top scene. paint and the key handlers are synchronized on the canvas, so a
 * key never reaches a scene mid-paint.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas {
    private static MainCanvas instance;
    public static int width;
    public static int centerX;
    public static int height;
    public static int centerY;
    /**
     * Holds at most 10 scenes; push and pop must stay paired and nesting must stay within that
     * size.
     */
    private static Scene[] stack;
    private static int stackSize;
    private static boolean repaintNeeded;
    private static Image overlay;
    private static int overlayX;
    private static int overlayY;
    private static boolean overlayShown;
    private static boolean overlayEnabled;
    private static String message;

    public static void show() {
        // Later calls only make the existing canvas current again, keeping its scene stack.
        if (instance == null) {
            instance = new MainCanvas();
            instance.setFullScreenMode(true);
            setSize(instance.getWidth(), instance.getHeight());
            stack = new Scene[10];
            stackSize = 0;
            repaintNeeded = true;
            overlay = null;
            overlayX = 0;
            overlayY = 0;
            overlayShown = false;
            overlayEnabled = false;
        }
        Display.getDisplay(AppLink.midlet).setCurrent(instance);
    }

    public static MainCanvas getInstance() {
        return instance;
    }

    private static void setSize(int w, int h) {
        MainCanvas.width = w;
        centerX = w / 2;
        MainCanvas.height = h;
        centerY = h / 2;
    }

    public static void push(Scene scene) {
        stack[stackSize++] = scene;
    }

    public static void pop() {
        stack[--stackSize] = null;
    }

    /**
     * Blocks until the pending paint has run, which is how scene loops make each frame visible
     * before sleeping.
     */
    public static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static boolean hasOverlay() {
        if (overlay != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true once per overlay until clearOverlayFlag resets it, so the overlay is drawn on a
     * single paint.
     */
    private static boolean takeOverlay() {
        if (hasOverlay() && !overlayShown) {
            overlayShown = true;
            return true;
        }
        return false;
    }

    private static void clearOverlayFlag() {
        overlayShown = false;
    }

    public MainCanvas() {
        super(false);
    }

    public final void sizeChanged(int w, int h) {
        setSize(w, h);
    }

    public final void hideNotify() {
        repaintNeeded = true;
    }

    public final void showNotify() {
    }

    public final synchronized void paint(Graphics graphics) {
        try {
            if (overlay != null && overlayEnabled && takeOverlay()) {
                graphics.drawImage(overlay, overlayX, overlayY, 20);
                overlayX = 0;
                overlayY = 0;
                clearOverlayFlag();
            }
            // Lower entries paint first, so the most recently pushed scene ends up on top.
            for (int i = 0; i < MainCanvas.stackSize; ++i) {
                if (stack[i].active) {
                    try {
                        stack[i].render(graphics);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            repaintNeeded = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drawn after the scenes so it stays visible: blue text on a 25-pixel black bar.
        if (message != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, 25);
            graphics.setColor(255);
            graphics.drawString(message, 5, 5, 20);
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        try {
            if (MainCanvas.stackSize > 0 && stack[MainCanvas.stackSize - 1].active) {
                stack[MainCanvas.stackSize - 1].onKey(mapKey(keyCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mapped code is discarded, so releases have no effect on scenes.
     */
    public final synchronized void keyReleased(int keyCode) {
        try {
            if (MainCanvas.stackSize > 0 && stack[MainCanvas.stackSize - 1].active) {
                mapKey(keyCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Negative codes are made positive first, so -5 yields 5 in the first case. Digits, star,
     * pound and a few fixed codes pass through; other keys map by game action to 12288 up, 4096
     * left, 8192 right or 16384 down, and anything left returns 0.
     */
    private int mapKey(int keyCode) {
        int code;
        switch (code = keyCode < 0 ? -keyCode : keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case KEY_POUND:
            case KEY_STAR:
            case 36864:
            case 8:
            case 5: {
                return code;
            }
            case 6:
            case 7: {
                return code;
            }
            default: {
                switch (getGameAction(keyCode)) {
                    case UP: {
                        return 12288;
                    }
                    case LEFT: {
                        return 4096;
                    }
                    case RIGHT: {
                        return 8192;
                    }
                    case DOWN: {
                        return 16384;
                    }
                    default: {
                        if (keyCode == -5) {
                            return 5;
                        }
                        if (keyCode == -6) {
                            return 6;
                        }
                        if (keyCode == -7) {
                            return 7;
                        }
                        return 0;
                    }
                }
            }
        }
    }
}
