/*
 * Base for screens drawn by MainCanvas; run pushes the scene, runs its update loop and pops it in
 * a finally block so the stack stays balanced.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
	public boolean active;

	public final void run() throws Exception {
		MainCanvas.push(this);
		active = false;
		try {
			update();
		} finally {
			MainCanvas.pop();
		}
	}

	public static void refresh() {
		MainCanvas.repaintNow();
	}

	public abstract void init() throws Exception;

	public abstract void update() throws Exception;

	public abstract void render(Graphics graphics) throws Exception;

	public abstract void onKey(int key) throws Exception;
}
