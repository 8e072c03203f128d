/*
 * Shows a modal two-choice prompt and, when the second choice is picked, fetches data from a named
 * service into resultData. The constructor builds the menu in init, then blocks inside run, which
 * pushes the dialog on the canvas stack and lets update poll keys and repaint about every 30 ms
 * until a choice ends the loop. Keys arrive through onKey into action, processInput hands them to
 * the menu and reads its marked row, and render draws the frame. Any exception from run is
 * swallowed, so the caller only sees resultData.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog extends Scene {
    public boolean done;
    public OptionList menu;
    public int action;
    public boolean finished;
    public String title;
    public String optionTwo;
    public String optionOne;
    public String[] parameters;
    public byte[] resultData;
    public String serviceName;

    /**
     * Returns only after the user chooses, since run loops until finished; done starts false on a
     * new instance, so init and run always execute here.
     */
    public Dialog(String title, String optionTwo, String optionOne, String serviceName, String[] parameters) {
        this.title = title;
        this.optionTwo = optionTwo;
        this.optionOne = optionOne;
        this.parameters = parameters;
        finished = false;
        resultData = null;
        this.serviceName = serviceName;
        if (!done) {
            init();
            try {
                run();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The first call builds the menu with optionOne at row 0 and optionTwo at row 1 and sets done;
     * a call while done is set instead tears the dialog down and marks it finished.
     */
    public final void init() {
        if (!done) {
            if (MainScreen.sizeIndex == 0) {
                menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
            }
            else if (MainScreen.sizeIndex == 1) {
                menu = new OptionList(MainScreen.rowBounds[3] + 5, MainScreen.rowBounds[14] - 5);
            }
            else if (MainScreen.sizeIndex == 2) {
                menu = new OptionList(MainScreen.rowBounds[3] + 5, MainScreen.rowBounds[14] - 5);
            }
            String[] options;
            String[] fonts = new String[(options = new String[] { optionOne, optionTwo }).length];
            for (int i = 0; i < options.length; ++i) {
                fonts[i] = MainScreen.smallFontName;
            }
            if (MainScreen.sizeIndex == 0) {
                menu.addSimpleGroup(10, 0, options, 0, fonts);
            }
            else if (MainScreen.sizeIndex == 1) {
                menu.addSimpleGroup(5, 0, options, 0, fonts);
            }
            else if (MainScreen.sizeIndex == 2) {
                menu.addSimpleGroup(2, 0, options, 0, fonts);
            }
            done = true;
            finished = false;
            return;
        }
        active = false;
        done = false;
        finished = true;
        menu = null;
    }

    private void processInput() {
        if (done) {
            menu.handleKey(action);
        }
        // Row 0 (optionOne) leaves resultData null, while row 1 (optionTwo) fills it from the
        // service; either way the update loop ends and the mark is cleared so it is not handled
        // twice.
        if (action != 0 && menu.markedCursor != -1) {
            if (menu.markedCursor == 0) {
                resultData = null;
            }
            else if (menu.markedCursor == 1) {
                resultData = MainScreen.fetchServerData(serviceName, parameters);
            }
            finished = true;
            active = false;
            menu.markedCursor = -1;
        }
        action = 0;
    }

    public final void update() {
        active = true;
        while (!finished) {
            if (active) {
                processInput();
                refresh();
                ResourceUtil.pause(30L);
            }
        }
        done = false;
    }

    public final void render(Graphics graphics) {
        try {
            graphics.setColor(MainScreen.colorHighlight);
            graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            StringTable.drawText(graphics, MainCanvas.width / 2, MainScreen.rowBounds[2], 17, title);
            graphics.setColor(MainScreen.colorBackground);
            graphics.fillRect(0, 0, MainCanvas.width, MainScreen.rowBounds[1]);
            graphics.drawImage(MainScreen.titleImage, 5, 0, 20);
            StringTable.setFont(MainScreen.smallFontName);
            graphics.setColor(MainScreen.colorFooter);
            graphics.fillRect(0, MainScreen.rowBounds[13], MainCanvas.width, MainScreen.rowBounds[14] - MainScreen.rowBounds[13]);
        }
        catch (Exception ex) {}
        if (done) {
            menu.paint(graphics);
        }
    }

    /**
     * Only fire (5) and the up (12288) and down (16384) codes produced by MainCanvas are kept;
     * other keys are ignored.
     */
    public final void onKey(int key) {
        switch (key) {
            case 5:
            case 12288:
            case 16384: {
                action = key;
            }
        }
    }
}
