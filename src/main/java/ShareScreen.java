/*
 * Runs a menu-driven scene whose state field picks what handleInput and render do. State 0 is the
 * four-entry main menu, 1 a three-field form (sender, recipient, message), 2 the time a profile
 * screen runs, 3 a scrollable text from the string table, and 4 a language choice that shares
 * state 3's scrolling code. onKey stores keys, update loops handleInput, refresh and a pause, and
 * render draws either the menu or the text with a scrollbar. Nested screens run with active
 * cleared so this loop stays idle. Returning to the main menu goes through clearing menuReady and
 * calling init, which resets state to 0.
 */
import javax.microedition.lcdui.Graphics;

public final class ShareScreen extends Scene {
    /**
     * Key waiting for handleInput; reset to 0 at the end of each pass.
     */
    public int keyEvent;
    /**
     * Set by key 4096 only while state is 0; ends update, which then clears it and sets
     * MainScreen.goBack.
     */
    public boolean exitRequested;
    /**
     * init does nothing while the menu is built, so callers clear menuReady first to rebuild.
     */
    public boolean menuReady;
    public OptionList menu;
    /**
     * 0 main menu, 1 form, 2 profile screen running, 3 scrolling text, 4 language choice; init
     * sets it back to 0.
     */
    public int state;
    public String senderName;
    public String recipientName;
    public String messageText;
    /**
     * In the form, decides whether finishing (a send or row 0) ends update through smsSent or
     * returns to the main menu.
     */
    public boolean smsMode;
    /**
     * With state 1, becoming true ends the update loop.
     */
    public boolean smsSent;

    // Scrolling variables
    private boolean scrollable = false; // whether content needs scrolling
    private int thumbHeight; // scrollbar thumb height
    private int scrollSpeed; // current scroll speed
    private int leftMargin = 5; // left text margin
    /**
     * Width the text is centered in: a width of 176 gives 156, so the center x is 5 + 78 = 83.
     */
    private int menuWidth = MainCanvas.width - 20; // available text width for menu
    /**
     * Height from rowBounds[2] to rowBounds[14] less 10, computed once when the screen is created.
     */
    private int visibleHeight = MainScreen.rowBounds[14] - MainScreen.rowBounds[2] - 10; // visible scroll area height
    /**
     * 0 shows the top of the text; it only goes negative, down to visibleHeight - contentHeight.
     */
    private int scrollOffset; // current scroll offset
    /**
     * Negative when scrollable: visibleHeight 200 and contentHeight 350 give -150.
     */
    private int scrollRange; // maximum scroll range
    private int contentHeight = 0; // total content height

    public final void init() {
        if (!this.menuReady) {
            this.state = 0;

            String[] valuegroupLabels;
            // Four main entries; the last has id 39 and the others 37, all in the large font, and
            // handleInput maps rows 0-3 to profile, language, text and exit.
            int[] valuegroupIds = new int[(valuegroupLabels = new String[]{StringTable.get(1, 1),
                    StringTable.get(1, 2),
                    StringTable.get(1, 3),
                    StringTable.get(1, 4)}).length];

            String[] valuegroupFonts = new String[valuegroupLabels.length];
            for (int i = 0; i < valuegroupIds.length; i++) {
                if (i == valuegroupIds.length - 1) {
                    valuegroupIds[i] = 39;
                } else {
                    valuegroupIds[i] = 37;
                }
                valuegroupFonts[i] = MainScreen.largeFontName;
            }

            this.menu = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));

            if (MainScreen.sizeIndex == 0) {
                this.menu.addValueGroup(10, 0, valuegroupLabels, valuegroupIds, 15, valuegroupFonts);
            } else if (MainScreen.sizeIndex == 1) {

                this.menu.addValueGroup(5, 0, valuegroupLabels, valuegroupIds, 5, valuegroupFonts);
            } else if (MainScreen.sizeIndex == 2) {

                this.menu.addValueGroup(5, 0, valuegroupLabels, valuegroupIds, 5, valuegroupFonts);
            }

            MainScreen.setFooterText(StringTable.get(21, 129));

            try {
                // Height of entry (9, 0) wrapped at width - 10; a failure is logged and leaves the
                // previous contentHeight.
                this.contentHeight = StringTable.textHeight(StringTable.wrapText(StringTable.get(9, 0), MainCanvas.width - 10));
            } catch (Exception e) {
                System.out.println("ERROR:" + e.toString());
            }

            this.scrollable = false;
            if (this.contentHeight > this.visibleHeight) {
                this.scrollable = true;
                // scrollbar thumb height based on visible area to content height ratio
                this.thumbHeight = (this.visibleHeight * this.visibleHeight / this.contentHeight);
                this.scrollRange = this.visibleHeight - this.contentHeight; // maximum scroll distance
            }

            this.menuReady = true;

            this.smsMode = false;
            this.smsSent = false;

            // Each rebuild scrolls the text back to the top.
            this.scrollOffset = 0; // initial scroll offset

        }
    }

    private void handleInput() {
        if (this.menuReady) {
            // Before init finishes, the menu gets no keys.
            this.menu.handleKey(this.keyEvent); // handle user input
        }

        // Update the footer hint for the highlighted item
        if (this.keyEvent != 0) {
            // State 1 hints: row 0 has its own text, middle rows use entries from 138 on (cursor 2
            // gives 139) joined to entry 169, and the last row uses 141.
            switch (this.state) {
                case 0:
                    if (this.menu.cursor == 0) {
                        MainScreen.setFooterText(StringTable.get(21, 129));
                    } else if (this.menu.cursor == 1) {
                        MainScreen.setFooterText(StringTable.get(21, 130));
                    } else if (this.menu.cursor == 2) {
                        MainScreen.setFooterText(StringTable.get(21, 131));
                    } else if (this.menu.cursor == 3) {
                        MainScreen.setFooterText(StringTable.get(21, 132));
                    }
                    break;
                case 1:
                    if (this.menu.cursor == 0) {
                        MainScreen.setFooterText(StringTable.get(21, 36));
                    } else if (this.menu.cursor >= 1
                            && this.menu.cursor < this.menu.totalRows - 1) {
                        MainScreen.setFooterText(StringTable.get(21, 138 + this.menu.cursor - 1) + " - " + StringTable.get(21, 169));
                    } else if (this.menu.cursor == this.menu.totalRows - 1) {
                        MainScreen.setFooterText(StringTable.get(21, 141));
                    }
                    break;
            }

        }

        switch (this.state) {
            case 0:
                // Row 0 runs the profile screen, 1 the language screen, 2 switches to the
                // scrolling text, and 3 ends the scene through MainScreen.finished.
                if (this.menu.markedCursor != -1) {
                    switch (this.menu.markedCursor) {
                        case 0:
                            this.state = 2;
                            showRegistration();
                            this.menuReady = false;
                            // init resets state to 0 since menuReady was cleared, so state 2 lasts
                            // only while the profile screen runs.
                            init();
                            break;
                        case 1:
                            // As in case 0, the init call below puts state back to 0 once the
                            // language screen returns; on failure the table read for "UK" and
                            // languages[1][3] are used.
                            this.state = 4;
                            try {
                                MainScreen.setFooterText("");
                                this.active = false;
                                LanguageScreen languageScreen = new LanguageScreen();
                                languageScreen.init();
                                languageScreen.run();
                                System.gc();
                                this.active = true;
                                this.menuReady = false;
                            } catch (Exception e) {
                                System.out.println("Error en DSLanguage " + e);
                                LanguageScreen languageScreen = new LanguageScreen();
                                StringTable.setStrings(languageScreen.readStringTable("UK"));
                                MainScreen.languageCode = LanguageScreen.languages[1][3];
                                MainScreen.languageExtra = "";
                                this.active = true;
                                this.menuReady = false;
                            }
                            init();
                            break;
                        case 2:
                            this.state = 3;
                            MainScreen.setFooterText(StringTable.get(21, 123));
                            this.menu.markedCursor = -1;
                            break;
                        case 3:
                            MainScreen.finished = true;
                    }


                    this.menu.markedCursor = -1;
                }

                break;
            case 1:
                if (this.menu.markedCursor != -1) {
                    // The last row submits: all three fields of group 1 must be non-blank, or a
                    // message is shown and the form stays.
                    if (this.menu.markedCursor == this.menu.totalRows - 1) {
                        if (this.smsMode) {
                            this.senderName = this.menu.getText(1, 0);
                            this.recipientName = this.menu.getText(1, 1);
                            this.messageText = this.menu.getText(1, 2);
                            if ((MainScreen.isBlank(this.senderName))
                                    || (MainScreen.isBlank(this.recipientName))
                                    || (MainScreen.isBlank(this.messageText))) {
                                MainScreen.showMessage(StringTable.get(23, 3));
                            } else {
                                // In SMS mode a successful send clears active and sets smsSent,
                                // which ends update on its next check.
                                sendToFriend();
                                this.active = false;
                                this.smsSent = true;
                            }
                        } else {
                            this.senderName = this.menu.getText(1, 0);
                            this.recipientName = this.menu.getText(1, 1);
                            this.messageText = this.menu.getText(1, 2);
                            if ((MainScreen.isBlank(this.senderName))
                                    || (MainScreen.isBlank(this.recipientName))
                                    || (MainScreen.isBlank(this.messageText))) {
                                MainScreen.showMessage(StringTable.get(23, 3));
                            } else {
                                sendToFriend();
                                this.state = 0;
                                this.menuReady = false;
                                init();
                            }
                        }

                    } else if (this.menu.markedCursor == 0) {
                        // Row 0 leaves the form: SMS mode ends update without sending, otherwise
                        // the main menu is rebuilt.
                        if (this.smsMode) {
                            this.active = false;
                            this.smsSent = true;
                        } else {
                            this.state = 0;
                            this.menuReady = false;
                            init();
                        }
                    }
                }
                // Cleared on every pass in state 1, whether or not a row was chosen.
                this.menu.markedCursor = -1;
                break;
            case 2:
                // Selections are dropped while the profile screen runs.
                this.menu.markedCursor = -1;
                break;
            case 4:
                if (this.menu.markedCursor != -1) {
                    LanguageScreen languageScreen = new LanguageScreen();
                    if (this.menu.markedCursor == 0) {
                        StringTable.setStrings(languageScreen.readStringTable(MainScreen.languageCode));
                    } else if (this.menu.markedCursor == 1) {
                        StringTable.setStrings(languageScreen.readStringTable(MainScreen.languageCode));
                    }
                    // Column 3 of the chosen languages row becomes the language code, and a null
                    // languageExtra is replaced by "".
                    MainScreen.languageCode = LanguageScreen.languages[this.menu.markedCursor][3];
                    if (MainScreen.languageExtra == null) {
                        MainScreen.languageExtra = "";
                    }
                    this.menuReady = false;
                    init();
                }
                // No break follows, so state 4 also runs the scrolling and key-5 handling of state
                // 3.
                this.menu.markedCursor = -1;
            case 3:
                // Keys 12288 and 16384 move the text by half a line per press, only when it
                // overflows: a 16-pixel line gives steps of 8.
                if ((this.keyEvent == 12288) && (this.scrollable)) {
                    this.scrollSpeed = (StringTable.getLineHeight() / 2);
                }
                if ((this.keyEvent == 16384) && (this.scrollable)) {
                    this.scrollSpeed = (-StringTable.getLineHeight() / 2);
                }

                // Update scroll offset based on current speed
                this.scrollOffset += this.scrollSpeed;

                // Clamp to [visibleHeight - contentHeight, 0]: with 200 and 350, an offset of -156
                // becomes -150.
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                    this.scrollSpeed = 0; // stop scrolling
                } else if (this.scrollOffset < this.visibleHeight - this.contentHeight) {
                    this.scrollOffset = (this.visibleHeight - this.contentHeight);
                    this.scrollSpeed = 0; // stop scrolling
                }

                // Speed is zeroed every pass, so the text moves once per key press rather than
                // drifting.
                this.scrollSpeed = 0;

                // Key 5 rebuilds the menu, which also sets state back to 0.
                if (this.keyEvent == 5) {
                    this.menuReady = false;
                    init();
                }
                break;
        }
        this.keyEvent = 0;
    }

    /**
     * The message, sender and recipient go into the query as p, f and t, each percent-encoded so
     * spaces or '&' cannot break the query.
     */
    private void sendToFriend() {
        // Compose shareable URL
        StringBuffer sb = new StringBuffer("http://wap.sharelink.example/sms/send_friend.php?p=" + encode(this.messageText) + "&f=" + encode(this.senderName) + "&t=" + encode(this.recipientName));

        try {
            // Shows a notice, then asks the platform to open the URL; failures are only logged,
            // and the second message is shown either way.
            MainScreen.showMessage(StringTable.get(26, 11));

            AppLink.midlet.platformRequest(sb.toString());
        } catch (Exception e) {
            System.out.println("Error al enviar ShareApp a amigo, excepci\u00f3n:" + e);
        }

        MainScreen.showMessage(StringTable.get(26, 21));
    }

    /**
     * Percent-encodes a query value: letters, digits and "-_.~" stay, every other byte of its UTF-8
     * form becomes %XX, so a space is sent as %20 and '&', '#' or '%' stay part of the text.
     */
    private static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                // Masking gives 0-255, so bytes of multi-byte characters are not negative; 'é' is
                // C3 A9 in UTF-8 and becomes two escapes.
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                    sb.append((char) b);
                } else {
                    // hexDigit gets the high four bits, then the low four: a space (0x20) passes
                    // 2, then 0.
                    sb.append('%').append(ServerRequest.hexDigit(b >> 4)).append(ServerRequest.hexDigit(b & 15));
                }
            }
        } catch (Exception e) {
        }
        // If getBytes throws, whatever was built so far is returned.
        return sb.toString();
    }

    /**
     * Runs the profile screen for a new user, then reloads the user; any exception skips loadUser
     * and gives the menu back its keys.
     */
    private void showRegistration() {
        try {
            // Clearing active keeps update from handling input while the profile screen loops.
            this.active = false;
            ProfileScreen profile = new ProfileScreen();
            profile.isNewUser = true;
            profile.init();

            profile.run();

            this.active = true;

            MainScreen.loadUser();
        } catch (Exception e) {
            this.active = true;
        }
    }

    public final void update()
            throws Exception {
        // Loops while not finished and either state 0 without an exit request, state 1 without
        // smsSent, or any other state; exitRequested ends it only from state 0.
        this.active = true;
        while (((!this.exitRequested)
                && (!MainScreen.finished)
                && (this.state == 0))
                || ((!MainScreen.finished)
                && (this.state != 0)
                && (this.state != 1))
                || ((!MainScreen.finished)
                && (this.state == 1)
                && (!this.smsSent))) {
            if (this.active) {
                handleInput();
                refresh();
                ResourceUtil.pause(30);
            }
        }
        // Forces the next init to rebuild the menu.
        this.menuReady = false;
        if (this.exitRequested) {
            this.exitRequested = false;
            MainScreen.goBack = true;
        }
    }

    public final void render(Graphics graphic)
            throws Exception {
        // States 0, 1 and 4 draw the menu; state 4 also draws column 0 of the languages row at
        // menu.selRow, centered on the top row.
        if ((this.state == 0)
                || (this.state == 1)
                || (this.state == 4)) {
            if (this.menuReady) {
                if (this.state == 4) {
                    graphic.setColor(MainScreen.colorHighlight);
                    StringTable.drawText(graphic, MainCanvas.width / 2, MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), 17, LanguageScreen.languages[this.menu.selRow][0]);
                }

                this.menu.paint(graphic);
            }

        } else if (this.state == 3) {
            graphic.setColor(MainScreen.colorHighlight);
            // State 3 fills the text area from rowBounds[2] to rowBounds[14] before drawing the
            // text.
            graphic.fillRect(0, MainScreen.rowBounds[2], MainCanvas.width, MainScreen.rowBounds[14] - MainScreen.rowBounds[2]);
            // The thumb y below runs from 1 at offset 0 to visibleHeight - thumbHeight - 1 at full
            // scroll: with 200, 114 and offset -150 it is 150 * 84 / 150 + 1 = 85.
            StringTable.setFont(MainScreen.smallFontName);

            // Render scrollbar and text
            if (this.scrollable) {
                // Calculate scrollbar thumb position proportional to scroll offset
                int y = (-this.scrollOffset * (this.visibleHeight - this.thumbHeight - 2) / -this.scrollRange + 1);

                // Set clipping area for scrollable content
                StringTable.setClip(0, MainScreen.rowBounds[2] + 5, MainCanvas.width, this.visibleHeight);

                // Draw scrollbar
                graphic.fillRect(MainCanvas.width - OptionList.rightMargin, MainScreen.rowBounds[2] + y, OptionList.rightMargin, this.thumbHeight);

                // Draw scrollable text
                StringTable.drawText(graphic, this.leftMargin
                        + this.menuWidth / 2, MainScreen.rowBounds[2] + 5 + this.scrollOffset, Graphics.TOP | Graphics.HCENTER, StringTable.wrapText(StringTable.get(9, 0), MainCanvas.width - 10));

                // Reset clipping area
                StringTable.resetClip();
            } else {
                // Draw static text without scrolling
                StringTable.drawText(graphic, this.leftMargin
                        + this.menuWidth / 2, MainScreen.rowBounds[2] + 5, Graphics.TOP | Graphics.HCENTER, StringTable.wrapText(StringTable.get(9, 0), MainCanvas.width - 10));
            }
        }
    }

    public final void onKey(int key)
            throws Exception {
        // Key 4096 only counts in state 0, where it asks to leave; every other key is stored for
        // handleInput.
        switch (key) {
            case 5:
            case 12288:
            case 16384:
                this.keyEvent = key;
                break;
            case 4096:
                if (this.state == 0) {
                    this.exitRequested = true;
                }
                break;
            default:
                this.keyEvent = key;
        }


    }
}
