/*
 * Runs a ServerRequest on a background thread and holds the calling thread in a 20 ms poll loop
 * until the request's finished flag is set. While it waits, render draws a diagonal hatch, a
 * four-frame animated icon and a footer string. configure must be called before update, because
 * update starts a thread over loader. Pressing 5 ends the wait early: it marks the screen failed,
 * sets finished and clears the response. Callers then read loader.response and failed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Scene {

    /**
     * Replaced on each configure call; update runs it on its own thread and polls its finished
     * flag.
     */
    public ServerRequest loader;
    /**
     * Set only by onKey on a user cancel; configure resets it.
     */
    public boolean failed;

    public final void init() throws Exception {
    }

    public final void configure
        (String serviceName, String[] parameters)
    {
        loader =
                new ServerRequest (serviceName, parameters);
        failed = false;
    }

    public final void update() throws Exception {
        active = true;

        try {
            Thread t = new Thread (loader);
            t.start();
        } catch (Exception e) {
            System.out.println (e.toString());
        }
        // The loop ends when the request sets finished, or when onKey sets it after a cancel.
        while (!loader.finished) {
            refresh();

            ResourceUtil.pause (20);
        }
    }

    public final void render (Graphics g) throws Exception {
        g.setColor (MainScreen.colorLoading);
        // Each line runs from (i,0) to (0,i), so i up to width+height covers the whole screen
        // diagonally. Example: on a 176x208 screen that is 192 lines.
        for (int i = 0; i < MainCanvas.width +
            MainCanvas.height; i += 2)
        {
            g.drawLine (i, 0, 0, i);
        }
        // The counter is shared with MainScreen and wraps at 16, so >>2 gives frames 22 to 25,
        // each shown for four renders. Example: counter 9 draws frame 24.
        MainScreen.frameCounter++;
        if (MainScreen.frameCounter >= 16)
            MainScreen.frameCounter = 0;
        MainScreen.iconSet.draw (g,
            22 + (MainScreen.frameCounter >> 2),
            MainCanvas.centerX, MainCanvas.centerY,
            3, 0);
        g.setColor (MainScreen.colorFooter);
        g.fillRect (0, MainScreen.rowBounds[14],
            MainCanvas.width,
            MainCanvas.height - MainScreen.rowBounds[14]);
        // The two larger size tiers centre the text in the footer row; the smallest tier anchors
        // it to the screen bottom.
        if (MainScreen.sizeIndex ==
            0 || MainScreen.sizeIndex == 1)
        {
            StringTable.drawText (g, MainCanvas.centerX,
                MainScreen.rowBounds[14] +
                (MainScreen.rowHeight >> 1),
                3,
                StringTable.get(6, 15));
        } else {
            StringTable.drawText (g, MainCanvas.centerX,
                MainCanvas.height, 33,
                StringTable.get(6, 15));
        }
    }

    public final void onKey (int key) throws Exception {
        if (key == Canvas.KEY_NUM5) {
            // Setting finished ends update's poll loop, and the null response is what the caller
            // receives.
            failed = true;
            loader.finished = true;
            loader.response = null;
        }
    }
}
