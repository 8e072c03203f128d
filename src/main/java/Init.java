/*
 * A scene whose update runs a new MainScreen; init, render and onKey do nothing.
 */
import javax.microedition.lcdui.Graphics;

public class Init extends Scene {
    public final void init() throws Exception {
    }

    public final void update() throws Exception {
		(new MainScreen()).run();
    }

    public final void render(Graphics graphic) throws Exception {
    }

    public final void onKey(int i) throws Exception {
    }
}
