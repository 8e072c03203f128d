import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The scenes reach it through midlet for the display, application
 * properties, resources, platformRequest and notifyDestroyed.
 */
public final class AppLink extends MIDlet implements Runnable {

    public static AppLink midlet;

    /**
     * The scenes run on a thread of their own, so the host's thread is free to deliver keys and
     * paint.
     */
    protected void startApp() {
        midlet = this;
        MainCanvas.show();
        new Thread(this).start();
    }

    /**
     * Init hands over to MainScreen, which returns once an exit row sets MainScreen.finished and
     * the user and counters are saved.
     */
    public void run() {
        try {
            new Init().run();
        } catch (Exception e) {
            System.out.println("Error en AppLink: " + e.toString());
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
