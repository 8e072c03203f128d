/*
 * Pages a list of server content items, opens one item's menu, and from there shows its comments,
 * takes a new comment, previews the full image or plays audio. Each screen is an OptionList
 * rebuilt whole by showContentList, buildMenu, showComments or showSaveMenu. updateView maps that
 * list's cursor and marked row back to actions by fixed row positions. Replies are read with
 * DataInputStream into contentItems (nine strings per item) and commentItems (six per comment),
 * which builders and actions share through selectedItem, pageOffset and commentPageOffset. init,
 * then loadContent or openContent, must run before update, so that itemList and contentItems exist
 * when updateView first runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Scene that pages a server-side content list and drills into one item. viewMode selects the
 * screen: 0 is the item list, 1 the item's menu, 2 its comments, 3 comment entry, 4 a full preview
 * image, and 5 audio playback. update() runs updateView and render until confirmed or
 * MainScreen.finished is set.
 */
public final class ContentBrowser extends Scene implements PlayerListener {
    /**
     * Page size for item requests. The same value steps pageOffset for previous and next, and caps
     * how many rows showContentList shows.
     */
    private static int itemsPerPage = 5;
    /**
     * Page size for comment requests, and the step by which commentPageOffset moves.
     */
    private static int commentsPerPage = 5;

    /**
     * Sent as a request field. buildMenu compares it with MainScreen.userId to set isOwner, and a
     * value of 0 selects image kind "9" instead of "5" for list thumbnails and previews.
     */
    private int contentType;
    private int categoryId;
    public int viewMode;
    /**
     * Row index into contentItems of the item whose menu is open. It is -1 after init and after
     * going back to the list. Every menu, comment, preview and audio path reads
     * contentItems[selectedItem], so it must be set before those modes are entered.
     */
    private int selectedItem;
    /**
     * Offset sent with request "30". It moves in steps of itemsPerPage and is clamped at 0 when
     * stepping back, e.g. 10 becomes 5 and then 0.
     */
    private int pageOffset;
    private int commentPageOffset;
    /**
     * Number of item rows filled by the last reply that had rows.
     */
    private int itemCount;

    private Image imagePreview;
    /**
     * One row per item, as strings: 0 is the numeric id, 1 the title (an empty one gets a table
     * text), 2 the numeric kind, 3 the text joined after "~" in the title, 4 the description, 5
     * the service name used to fetch audio, and 7 the target handed to platformRequest.
     */
    private String[][] contentItems;
    /**
     * Holds one image, the open item's thumbnail, which buildMenu, showComments and showSaveMenu
     * all show. It is replaced each time an item is opened.
     */
    private Image[] imageCache;
    /**
     * Six strings per comment: 4 is the id sent when deleting, 1 and 3 are joined by a space as
     * the row title, 2 is the body text, and 0 and 5 hold numbers read from the reply.
     */
    private String[][] commentItems;
    /**
     * Last key passed to onKey. updateView reads it once per frame and then sets it back to 0, so
     * only the latest key between two frames counts.
     */
    public int keyCode;
    /**
     * Rows of the current screen. It is replaced whole on every screen change, so row numbers in
     * updateView always refer to the layout last built.
     */
    private OptionList itemList;
    /**
     * Once true, update() returns and the scene ends.
     */
    private boolean confirmed;
    /**
     * True from the start of playback until key 5 stops it or the clip ends. playerUpdate ignores
     * events while it is false.
     */
    private boolean viewingMedia;
    /**
     * Set in buildMenu when contentType equals MainScreen.userId. It adds owner options to the
     * menu, which moves every later row.
     */
    private boolean isOwner;
    /**
     * Set by openContent. Requests go to "Contenidos" instead of "Usuarios", the reply is read as
     * one item, the menu opens directly and back ends the scene.
     */
    public boolean listOnlyMode;
    /**
     * When true, openLink skips request "36" but still opens the link.
     */
    public boolean operationBusy;
    /**
     * Stops the comments row from opening. For non-owners it also leaves a single option row in
     * buildMenu.
     */
    public boolean readOnlyMode;
    /**
     * When true, the action row gets a different label, and choosing it stores the item id in
     * resultId and ends the scene instead of opening a link.
     */
    public boolean selectionMode;
    /**
     * Item id chosen in selectionMode, parsed from field 0.
     */
    public int resultId;
    /**
     * Created by startAudio and closed either there on failure, by key 5 in mode 5, or by
     * playerUpdate at end of media.
     */
    private Player mediaPlayer = null;

    /**
     * Resets the exit, busy and read-only flags and clears the selection. listOnlyMode and
     * selectionMode keep whatever was set from outside.
     */
    public final void init() {
        confirmed = false;
        operationBusy = false;
        selectedItem = -1;
        readOnlyMode = false;
    }

    /**
     * Starts at the first page. For example, type 2 and category 7 send {"30", "2", "7", "5",
     * "0"}.
     */
    public final void loadContent(int type, int category) {
        contentType = type;
        pageOffset = 0;
        categoryId = category;
        buildContentRequest(new String[]{"30", Integer.toString(contentType), Integer.toString(categoryId), Integer.toString(itemsPerPage), Integer.toString(pageOffset)});
    }

    // Sends the request and fills the content list (or the single item view) from the reply.
    private void buildContentRequest(String[] params) {
        byte[] response = null;
        try {
            // Only the service name and the reply layout depend on listOnlyMode.
            if (listOnlyMode) {
                response = MainScreen.fetchServerData("Contenidos", params);
            } else {
                response = MainScreen.fetchServerData("Usuarios", params);
            }
            if (response == null) {
                MainScreen.showMessage(StringTable.get(14, 10));
                this.confirmed = true;
                return;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(response);
            DataInputStream dataInputStream = new DataInputStream(byteStream);
            // Reply layout: an int total, then (outside listOnlyMode) an int count of rows that
            // follow, then per row an int, a UTF string, an int and six UTF strings, stored in
            // fields 0 to 8 in that order.
            int total = dataInputStream.readInt();
            int received;
            if (listOnlyMode) {
                received = 1;
            } else {
                received = dataInputStream.readInt();
            }
            // A negative total is an error code. Its absolute value picks the entry of table 14,
            // e.g. -3 shows entry 3, and the scene ends.
            if (total < 0) {
                MainScreen.showMessage(StringTable.get(14, Math.abs(total)));
                if (this.itemList != null) {
                    this.itemList.markedCursor = -1;
                }
                this.confirmed = true;
                return;
            }
            // In listOnlyMode the first int only signals success or error, and the array is sized
            // for the single row.
            if (listOnlyMode) {
                total = 1;
            }
            if (received > 0) {
                // The array has total rows, but only the first received ones are filled. itemCount
                // records how many are valid, and showContentList reads no further.
                contentItems = new String[total][9];
                this.itemCount = received;
                for (int row = 0; row < received; row++) {
                    contentItems[row][0] = Integer.toString(dataInputStream.readInt());
                    contentItems[row][1] = dataInputStream.readUTF();
                    contentItems[row][2] = Integer.toString(dataInputStream.readInt());
                    contentItems[row][3] = dataInputStream.readUTF();
                    contentItems[row][4] = dataInputStream.readUTF();
                    contentItems[row][5] = dataInputStream.readUTF();
                    contentItems[row][6] = dataInputStream.readUTF();
                    contentItems[row][7] = dataInputStream.readUTF();
                    contentItems[row][8] = dataInputStream.readUTF();
                }
                // The streams are closed only after every row has been read.
                byteStream.close();
                dataInputStream.close();
                // The single item becomes the selection. Its thumbnail is fetched here with kind
                // "5", since no list row holds one, and the menu opens at once.
                if (listOnlyMode) {
                    this.viewMode = 1;
                    this.imageCache = new Image[1];
                    this.selectedItem = 0;
                    this.imageCache[0] = ProfileScreen.loadImage(Integer.parseInt(contentItems[this.selectedItem][0]), MainScreen.thumbnailWidth, MainScreen.thumbnailHeight, "5", contentItems[this.selectedItem][2]);
                    buildMenu(contentItems[0]);
                    return;
                }
                this.viewMode = 0;
                showContentList(pageOffset);
                return;
            }
            // An empty page keeps the current contentItems and screen and only steps pageOffset
            // back. For example, a next from 5 to 10 that returns nothing sets it back to 5. An
            // empty first page ends the scene, and a negative count changes nothing.
            if (received == 0) {
                MainScreen.showMessage(StringTable.get(26, 0));
                if (pageOffset > 0) {
                    pageOffset -= itemsPerPage;
                } else if (pageOffset == 0) {
                    this.confirmed = true;
                }
                if (this.itemList != null) {
                    this.itemList.markedCursor = -1;
                }
            }
        } catch (Exception e) {
            System.out.println("Error en sendParams Exception" + e);
            // The generic message is skipped only when a reply did arrive and
            // MainScreen.serverError is set.
            if (response == null || !MainScreen.serverError) {
                MainScreen.showMessage(StringTable.get(14, 10));
            }
            this.confirmed = true;
            if (this.itemList != null) {
                this.itemList.markedCursor = -1;
            }
        }
    }

    /**
     * Builds the list screen from the rows already in contentItems. The offset is only recorded
     * and does not pick rows.
     */
    private void showContentList(int offset) {
        // List rows are laid out as: row 0 is back, rows 1..n are items, and the last two are
        // previous and next. updateView() relies on this order: item index = markedCursor - 1,
        // totalRows - 2 is previous, and totalRows - 1 is next.
        this.itemList = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        String[] backLabels = new String[]{StringTable.get(6, 0)};
        String[] backFonts = new String[backLabels.length];
        // Value 28 goes with the back label. The same one-row back group opens the menu, comments
        // and entry screens too.
        int[] backValues = new int[]{28};
        for (int index = 0; index < backFonts.length; index++) {
            backFonts[index] = MainScreen.smallFontName;
        }
        // sizeIndex must be 0, 1 or 2. Any other value adds no back group, which shifts every row
        // index used in updateView().
        if (MainScreen.sizeIndex == 0) {
            this.itemList.addValueGroup(10, 0, backLabels, backValues, 5, backFonts);
        } else if (MainScreen.sizeIndex == 1) {
            this.itemList.addValueGroup(5, 0, backLabels, backValues, 5, backFonts);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addValueGroup(5, 0, backLabels, backValues, 5, backFonts);
        }
        this.pageOffset = offset;
        // itemCount holds the number of rows in the last list reply, capped here at one page.
        // For example, 3 rows give 3 entries and 7 rows give 5.
        String[] titles = new String[Math.min(itemsPerPage, this.itemCount)];
        String[] titleFonts = new String[titles.length];
        for (int index = 0; index < titleFonts.length; index++) {
            titleFonts[index] = MainScreen.smallFontName;
        }
        Image[] thumbnails = new Image[titles.length];
        for (int index = 0; index < titles.length; index++) {
            // An empty title is replaced by a table text, and the title is joined to field 3 with
            // "~". For example, "Title" and "text" give "Title~text".
            if (contentItems[index][1].equals("")) {
                titles[index] = StringTable.get(6, 14) + "~" + contentItems[index][3];
            } else {
                titles[index] = contentItems[index][1] + "~" + contentItems[index][3];
            }
            // The item's id and kind are passed along with the image kind, "9" when contentType is
            // 0 and "5" otherwise.
            if (contentType == 0) {
                thumbnails[index] = ProfileScreen.loadImage(Integer.parseInt(contentItems[index][0]), MainScreen.thumbnailWidth, MainScreen.thumbnailHeight, "9", contentItems[index][2]);
            } else {
                thumbnails[index] = ProfileScreen.loadImage(Integer.parseInt(contentItems[index][0]), MainScreen.thumbnailWidth, MainScreen.thumbnailHeight, "5", contentItems[index][2]);
            }
        }
        if (MainScreen.sizeIndex == 0) {
            this.itemList.addImageGroup(10, 15, titles, thumbnails, 5, titleFonts);
        } else if (MainScreen.sizeIndex == 1) {
            this.itemList.addImageGroup(5, 0, titles, thumbnails, 5, titleFonts);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addImageGroup(5, 0, titles, thumbnails, 5, titleFonts);
        }
        String[] navLabels = new String[]{StringTable.get(17, 1), StringTable.get(17, 2)};
        String[] navFonts = new String[navLabels.length];
        int[] navValues = new int[navLabels.length];
        for (int index = 0; index < navFonts.length; index++) {
            navFonts[index] = MainScreen.smallFontName;
        }
        // Values 26 and 27 go with the previous and next labels, as 28 goes with the back row.
        navValues[0] = 26;
        navValues[1] = 27;
        if (MainScreen.sizeIndex == 0) {
            this.itemList.addValueGroup(10, 15, navLabels, navValues, 5, navFonts);
        } else if (MainScreen.sizeIndex == 1) {
            this.itemList.addValueGroup(5, 0, navLabels, navValues, 5, navFonts);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addValueGroup(5, 0, navLabels, navValues, 5, navFonts);
        }
        MainScreen.setFooterText(StringTable.get(21, 36));
    }

    /**
     * Runs once per frame from update. It forwards the key to the list, refreshes the footer hint,
     * and then acts on a row marked this frame. Several actions replace itemList, so each branch
     * reads the old list before it rebuilds.
     */
    private void updateView() {
        // In modes 4 and 5 the key is not given to the list, and those modes read keyCode directly
        // below.
        if (this.viewMode == 0 || this.viewMode == 1 || this.viewMode == 2 || this.viewMode == 3) {
            this.itemList.handleKey(this.keyCode);
        }
        // Footer hints change only when a key arrived this frame. The cursor values mirror the row
        // layouts built in showContentList, buildMenu, showComments and showSaveMenu, so
        // each table must change together with its layout.
        if (this.keyCode != 0) {
            switch (this.viewMode) {
                case 0:
                    // List hints: back, previous, next, and one shared hint for every item row.
                    if (this.itemList.cursor == 0) {
                        MainScreen.setFooterText(StringTable.get(21, 36));
                    } else if (this.itemList.cursor == this.itemList.totalRows - 2) {
                        MainScreen.setFooterText(StringTable.get(21, 43));
                    } else if (this.itemList.cursor == this.itemList.totalRows - 1) {
                        MainScreen.setFooterText(StringTable.get(21, 44));
                    } else {
                        MainScreen.setFooterText(StringTable.get(21, 104));
                    }
                    break;
                // Menu rows are 0 back, 1 the item, 2 onward the options, then the action row if
                // present, then the description. Owners of kind 3 or 4 get four options, other
                // owners three, non-owners two, and read-only non-owners one.
                case 1:
                    if (this.itemList.cursor == 1) {
                        MainScreen.setFooterText(StringTable.get(21, 107));
                        break;
                    }
                    if (this.itemList.cursor == 0) {
                        MainScreen.setFooterText(StringTable.get(21, 36));
                        break;
                    }
                    if (this.itemList.cursor == 2) {
                        // On row 2, kind 2 shows a different hint from every other kind.
                        if (Integer.parseInt(contentItems[this.selectedItem][2]) == 2) {
                            MainScreen.setFooterText(StringTable.get(21, 110));
                        } else {
                            MainScreen.setFooterText(StringTable.get(21, 111));
                        }
                        break;
                    }
                    if (!this.readOnlyMode && this.isOwner) {
                        if (this.itemList.cursor == 3) {
                            MainScreen.setFooterText(StringTable.get(21, 112));
                            break;
                        }
                        if (this.itemList.cursor == 4) {
                            MainScreen.setFooterText(StringTable.get(21, 113));
                            break;
                        }
                        // Kinds 3 and 4 add a fourth option at row 5, which pushes the action and
                        // description rows to 6 and 7.
                        if (Integer.parseInt(contentItems[this.selectedItem][2]) == 3) {
                            if (this.itemList.cursor == 5) {
                                MainScreen.setFooterText(StringTable.get(21, 116));
                            } else if (this.itemList.cursor == 6) {
                                MainScreen.setFooterText(StringTable.get(21, 114));
                            } else if (this.itemList.cursor == 7) {
                                MainScreen.setFooterText(StringTable.get(21, 115));
                            }
                            break;
                        }
                        if (Integer.parseInt(contentItems[this.selectedItem][2]) == 4) {
                            if (this.itemList.cursor == 5) {
                                MainScreen.setFooterText(StringTable.get(21, 89));
                            } else if (this.itemList.cursor == 6) {
                                MainScreen.setFooterText(StringTable.get(21, 114));
                            } else if (this.itemList.cursor == 7) {
                                MainScreen.setFooterText(StringTable.get(21, 115));
                            }
                            break;
                        }
                        if (this.itemList.cursor == 5) {
                            MainScreen.setFooterText(StringTable.get(21, 114));
                        } else if (this.itemList.cursor == 6) {
                            MainScreen.setFooterText(StringTable.get(21, 115));
                        }
                        break;
                    }
                    // For non-owners outside read-only mode, rows 2 and 3 are options, 4 the
                    // action row and 5 the description.
                    if (!this.readOnlyMode && !this.isOwner) {
                        if (this.itemList.cursor == 3) {
                            MainScreen.setFooterText(StringTable.get(21, 112));
                        } else if (this.itemList.cursor == 4) {
                            MainScreen.setFooterText(StringTable.get(21, 114));
                        } else if (this.itemList.cursor == 5) {
                            MainScreen.setFooterText(StringTable.get(21, 115));
                        }
                        break;
                    }
                    // Read-only mode reaches here for owners too, with row 2 an option, 3 the
                    // action and 4 the description. Row 2 compares the kind as the string "2",
                    // matching the numeric test above.
                    if (this.readOnlyMode) {
                        if (this.itemList.cursor == 2) {
                            if (contentItems[this.selectedItem][2].equals("2")) {
                                MainScreen.setFooterText(StringTable.get(21, 110));
                            } else {
                                MainScreen.setFooterText(StringTable.get(21, 111));
                            }
                        } else if (this.itemList.cursor == 3) {
                            MainScreen.setFooterText(StringTable.get(21, 114));
                        } else if (this.itemList.cursor == 4) {
                            MainScreen.setFooterText(StringTable.get(21, 115));
                        }
                    }
                    break;
                case 2:
                    // Comment screen rows: 0 the item icon, 1 back, 2 write, then the comments up
                    // to totalRows - 3, then previous and next.
                    if (this.itemList.cursor == 1) {
                        MainScreen.setFooterText(StringTable.get(21, 36));
                    } else if (this.itemList.cursor == 2) {
                        MainScreen.setFooterText(StringTable.get(21, 119));
                    } else if (this.itemList.cursor >= 3 && this.itemList.cursor < this.itemList.totalRows - 2) {
                        MainScreen.setFooterText(StringTable.get(21, 120));
                    } else if (this.itemList.cursor == this.itemList.totalRows - 2) {
                        MainScreen.setFooterText(StringTable.get(21, 43));
                    } else if (this.itemList.cursor == this.itemList.totalRows - 1) {
                        MainScreen.setFooterText(StringTable.get(21, 44));
                    }
                    break;
                case 3:
                    // Entry rows: 0 the icon, which clears the footer, 1 back, 2 the text field
                    // and 3 send.
                    if (this.itemList.cursor == 0) {
                        MainScreen.setFooterText("");
                    } else if (this.itemList.cursor == 1) {
                        MainScreen.setFooterText(StringTable.get(21, 36));
                    } else if (this.itemList.cursor == 2) {
                        MainScreen.setFooterText(StringTable.get(21, 169));
                    } else if (this.itemList.cursor == 3) {
                        MainScreen.setFooterText(StringTable.get(21, 119));
                    }
                    break;
                case 4:
                    // The preview list has only the back row.
                    if (this.itemList.cursor == 0) {
                        MainScreen.setFooterText(StringTable.get(21, 36));
                    }
                    break;
                default:
                    break;
            }
        }
        switch (this.viewMode) {
            case 0:
                // -1 means nothing was chosen. Each branch ends by resetting it, so one choice is
                // not handled again on the next frame.
                if (this.itemList.markedCursor != -1) {
                    if (this.itemList.markedCursor == this.itemList.totalRows - 1) {
                        // The offset is advanced before the request, and an empty reply steps it
                        // back in buildContentRequest. For example, 5 becomes 10, the reply is
                        // empty, and it returns to 5.
                        pageOffset += itemsPerPage;
                        buildContentRequest(new String[]{"30", Integer.toString(contentType), Integer.toString(categoryId), Integer.toString(itemsPerPage), Integer.toString(pageOffset)});
                    } else if (this.itemList.markedCursor == this.itemList.totalRows - 2) {
                        // On the first page, previous only shows a message and sends no request.
                        if (pageOffset > 0) {
                            pageOffset -= itemsPerPage;
                            if (pageOffset < 0) {
                                pageOffset = 0;
                            }
                            buildContentRequest(new String[]{"30", Integer.toString(contentType), Integer.toString(categoryId), Integer.toString(itemsPerPage), Integer.toString(pageOffset)});
                        } else {
                            MainScreen.showMessage(StringTable.get(26, 9));
                        }
                    } else if (this.itemList.markedCursor == 0) {
                        this.confirmed = true;
                        MainScreen.trimFooterPath();
                    } else {
                        // The thumbnail already loaded in the list is reused, so opening the menu
                        // needs no image request.
                        this.imageCache = new Image[1];
                        this.selectedItem = this.itemList.markedCursor - 1;
                        this.imageCache[0] = this.itemList.getImage(this.selectedItem);
                        this.viewMode = 1;
                        buildMenu(contentItems[this.selectedItem]);
                    }
                    this.itemList.markedCursor = -1;
                }
                break;
            case 1:
                if (this.itemList.markedCursor != -1) {
                    if (this.itemList.markedCursor == 0) {
                        // In listOnlyMode there is no list to go back to, so back ends the scene.
                        // Otherwise the list is rebuilt from the page already held, with no new
                        // request.
                        if (this.listOnlyMode) {
                            this.confirmed = true;
                        } else {
                            this.viewMode = 0;
                            showContentList(pageOffset);
                            this.selectedItem = -1;
                        }
                    } else if (this.itemList.markedCursor == 2) {
                        // Row 2 opens the preview. It is a screen with only a back row and an
                        // image fetched at the screen width and at the height from rowBounds[5] to
                        // rowBounds[13].
                        this.itemList.markedCursor = -1;
                        this.viewMode = 4;
                        this.itemList = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
                        String[] backLabels = new String[]{StringTable.get(6, 0)};
                        String[] backFonts = new String[backLabels.length];
                        int[] backValues = new int[]{28};
                        for (int index = 0; index < backFonts.length; index++) {
                            backFonts[index] = MainScreen.smallFontName;
                        }
                        this.itemList.addValueGroup(10, 0, backLabels, backValues, 5, backFonts);
                        String[] imageParams;
                        // The kind argument follows the thumbnail rule ("9" for contentType 0),
                        // except that items opened through openContent always use "5".
                        if (contentType == 0 && !this.listOnlyMode) {
                            imageParams = new String[]{"5", contentItems[this.selectedItem][0], "9", Integer.toString(MainCanvas.width), Integer.toString(MainScreen.rowBounds[13] - MainScreen.rowBounds[5])};
                        } else {
                            imageParams = new String[]{"5", contentItems[this.selectedItem][0], "5", Integer.toString(MainCanvas.width), Integer.toString(MainScreen.rowBounds[13] - MainScreen.rowBounds[5])};
                        }
                        byte[] imageData = MainScreen.fetchServerData("Contenidos", imageParams);
                        try {
                            // A null reply or bytes that cannot be decoded throw here, and the
                            // fallback image is shown instead.
                            this.imagePreview = Image.createImage(imageData, 0, imageData.length);
                        } catch (Exception e) {
                            try {
                                this.imagePreview = MainScreen.unavailableImage;
                            } catch (Exception e2) {
                            }
                        }
                        MainScreen.setFooterText(StringTable.get(21, 36));
                    } else if (!this.readOnlyMode && this.itemList.markedCursor == 3) {
                        this.viewMode = 2;
                        this.commentPageOffset = 0;
                        showComments();
                    } else {
                        // For an owner's kind 4 item, row 5 assigns the profile photo. None of the
                        // later conditions match that case, so nothing else runs.
                        if (!this.readOnlyMode && Integer.parseInt(contentItems[this.selectedItem][2]) == 4 && this.isOwner && this.itemList.markedCursor == 5) {
                            assignProfilePhoto();
                        }
                        // Row 5 on an owner's kind 3 item plays audio. The read-only flag is not
                        // checked for this.
                        if (Integer.parseInt(contentItems[this.selectedItem][2]) == 3 && this.isOwner && this.itemList.markedCursor == 5) {
                            startAudio();
                        } else if (!this.readOnlyMode && !this.isOwner && this.itemList.markedCursor == 4
                                || this.readOnlyMode && !this.isOwner && this.itemList.markedCursor == 3
                                || this.isOwner && this.itemList.markedCursor == 6
                                || this.isOwner && Integer.parseInt(contentItems[this.selectedItem][2]) != 4 && this.itemList.markedCursor == 5) {
                            openLink();
                        } else if (this.isOwner && this.itemList.markedCursor == 4) {
                            deleteItem();
                        }
                    }
                    this.itemList.markedCursor = -1;
                }
                break;
            case 2:
                if (this.itemList.markedCursor != -1) {
                    if (this.itemList.markedCursor != 0) {
                        // Row 0 is the item icon, and marking it does nothing.
                        if (this.itemList.markedCursor == 1) {
                            // Back rebuilds the menu from the selected row and the cached
                            // thumbnail.
                            this.viewMode = 1;
                            buildMenu(contentItems[this.selectedItem]);
                        } else if (this.itemList.markedCursor == 2) {
                            this.viewMode = 3;
                            showSaveMenu();
                        } else if (this.itemList.markedCursor == this.itemList.totalRows - 1) {
                            // loadComments runs first, so an empty next page can move
                            // commentPageOffset back. showComments then loads and shows the
                            // adjusted page. For example, an empty page at 10 goes back to 5, and
                            // page 5 is shown.
                            this.commentPageOffset += commentsPerPage;
                            loadComments(contentItems[this.selectedItem][0]);
                            showComments();
                        } else if (this.itemList.markedCursor == this.itemList.totalRows - 2) {
                            // The back and write checks above run before the paging checks, so
                            // rows 1 and 2 keep their meaning even on a screen built without
                            // comment or paging rows.
                            if (this.commentPageOffset > 0) {
                                this.commentPageOffset -= commentsPerPage;
                                if (this.commentPageOffset < 0) {
                                    this.commentPageOffset = 0;
                                }
                                loadComments(contentItems[this.selectedItem][0]);
                                showComments();
                            } else {
                                MainScreen.showMessage(StringTable.get(26, 9));
                            }
                        } else {
                            // Comment index is markedCursor - 3, and field 4 is the comment's id.
                            // active is false while the dialog runs, so update() stops calling
                            // updateView and render.
                            String[] params = new String[]{"16", commentItems[this.itemList.markedCursor - 3][4]};
                            this.active = false;
                            Dialog dialog = new Dialog(StringTable.get(28, 0), StringTable.get(28, 1), StringTable.get(28, 2), "Contenidos", params);
                            byte[] result = dialog.resultData;
                            // A null result only rebuilds the comments screen. A reply goes to
                            // onCommentDeleteResponse, which shows a message and rebuilds it too.
                            if (result != null) {
                                onCommentDeleteResponse(result);
                            } else {
                                showComments();
                            }
                            // The collection runs after the dialog and before the loop resumes
                            // drawing.
                            System.gc();
                            this.active = true;
                        }
                    }
                    this.itemList.markedCursor = -1;
                }
                break;
            case 3:
                // The label is rebuilt every frame so it shows the typed length against
                // OptionList.defaultWidth. For example, 12 characters show "12/" followed by that
                // width.
                this.itemList.setLabel(2, 0, MainScreen.userName + "      " + this.itemList.getText(2, 0).length() + "/" + OptionList.defaultWidth);
                if (this.itemList.markedCursor != -1) {
                    if (this.itemList.markedCursor == 1) {
                        // Back from entry rebuilds the comments screen, which reloads the current
                        // page and drops the typed text.
                        this.viewMode = 2;
                        showComments();
                    } else if (this.itemList.markedCursor == 3) {
                        // Blank text only warns and stays on the entry screen with the text kept.
                        if (MainScreen.isBlank(this.itemList.getText(2, 0))) {
                            MainScreen.showMessage(StringTable.get(26, 3));
                        } else {
                            postComment(contentItems[this.selectedItem][0]);
                            // A failed send clears the mark and keeps the text for another try.
                            if (this.itemList.markedCursor != -1) {
                                this.viewMode = 2;
                                showComments();
                            }
                        }
                    }
                    this.itemList.markedCursor = -1;
                }
                break;
            case 4:
                // Only key code 5, or the numeric 5 key, leaves the preview. The
                // image is dropped and collected because it is sized to the full screen.
                if (this.keyCode != 5 && this.keyCode != Canvas.KEY_NUM5) {
                    break;
                }
                // The menu is rebuilt before the image is dropped, so the item's rows are back in
                // place.
                this.viewMode = 1;
                buildMenu(contentItems[this.selectedItem]);
                this.imagePreview = null;
                System.gc();
                break;
            case 5:
                try {
                    // Here only keyCode 5 stops playback, not KEY_NUM5. If stop or close throws, a
                    // message is shown and the menu is rebuilt anyway.
                    if (this.keyCode == 5 && this.viewingMedia) {
                        try {
                            this.mediaPlayer.stop();
                            this.mediaPlayer.close();
                            this.viewingMedia = false;
                            this.viewMode = 1;
                            buildMenu(contentItems[this.selectedItem]);
                        } catch (Exception e) {
                            MainScreen.showMessage(StringTable.get(26, 40));
                            this.itemList.markedCursor = -1;
                            this.viewMode = 1;
                            buildMenu(contentItems[this.selectedItem]);
                        }
                    }
                    break;
                } catch (Exception e) {
                    MainScreen.showMessage(StringTable.get(26, 40));
                    this.itemList.markedCursor = -1;
                    this.viewMode = 1;
                    buildMenu(contentItems[this.selectedItem]);
                    break;
                }
            default:
                break;
        }
        // Cleared last, so every branch above saw the same key.
        this.keyCode = 0;
    }

    /**
     * Fetches the whole clip into memory, using field 5 as the service name with no parameters,
     * then plays it as "audio/amr". Mode 5 is set and refresh() called before the player is built.
     * Success returns early. Any failure releases the player, shows a message chosen by the cause
     * and returns to the menu.
     */
    private void startAudio() {
        try {
            byte[] audioData = MainScreen.fetchServerData(contentItems[this.selectedItem][5], null);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(audioData);
            this.viewMode = 5;
            refresh();
            this.viewingMedia = true;
            this.mediaPlayer = Manager.createPlayer(byteArrayInputStream, "audio/amr");
            this.mediaPlayer.addPlayerListener(this);
            this.mediaPlayer.realize();
            this.mediaPlayer.start();
            // A failed rewind after start is ignored, and playback goes on either way.
            try {
                this.mediaPlayer.setMediaTime(0L);
            } catch (Exception e) {
            }
            MainScreen.setFooterText(StringTable.get(21, 155));
            return;
        } catch (OutOfMemoryError e) {
            releasePlayer();
            MainScreen.showMessage(StringTable.get(26, 34));
        } catch (MediaException e) {
            releasePlayer();
            MainScreen.showMessage(StringTable.get(26, 40));
        } catch (Exception e) {
            releasePlayer();
            if (!MainScreen.serverError) {
                MainScreen.showMessage(StringTable.get(14, 10));
            }
        }
        this.viewMode = 1;
        buildMenu(contentItems[this.selectedItem]);
    }

    /**
     * Closes and forgets the player. Errors on close are only printed, so callers can still go on
     * to restore the menu.
     */
    private void releasePlayer() {
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.close();
                this.mediaPlayer = null;
            }
        } catch (Exception e) {
            System.out.println("discardPlayer" + e);
        }
    }

    /**
     * Player callback. Only END_OF_MEDIA while viewingMedia matters: it clears the flag, stops and
     * closes the player and rebuilds the menu. Both catches repeat the rebuild, so the screen
     * leaves mode 5 even if stop or close throws.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (player == null || !this.viewingMedia || !event.equals(PlayerListener.END_OF_MEDIA)) {
                return;
            }
            try {
                this.viewingMedia = false;
                this.itemList.markedCursor = -1;
                player.stop();
                player.close();
                this.itemList.markedCursor = -1;
                this.viewMode = 1;
                buildMenu(contentItems[this.selectedItem]);
            } catch (Exception e) {
                this.viewingMedia = false;
                this.itemList.markedCursor = -1;
                this.viewMode = 1;
                buildMenu(contentItems[this.selectedItem]);
            }
        } catch (Exception ex) {
            this.viewingMedia = false;
            this.itemList.markedCursor = -1;
            this.viewMode = 1;
            buildMenu(contentItems[this.selectedItem]);
        }
    }

    /**
     * Sends request "33" to "Usuarios" with seventeen fields, the item id at position 9 counting
     * from 0 and fixed values elsewhere. ProfileScreen.photoId takes the id before the request is
     * sent. A negative first int shows entry 19 of table 13, and any other value shows entry 18.
     */
    private void assignProfilePhoto() {
        try {
            ProfileScreen.photoId = Integer.parseInt(contentItems[this.selectedItem][0]);
            byte[] response = MainScreen.fetchServerData("Usuarios", new String[]{"33", "", "", "", "0", "", "-1", "-1", "-1", contentItems[this.selectedItem][0], "", "", "", "", "", "", "-1"});
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(response));
            if (dataInputStream.readInt() < 0) {
                MainScreen.showMessage(StringTable.get(13, 19));
            } else {
                MainScreen.showMessage(StringTable.get(13, 18));
            }
        } catch (Exception e) {
            System.out.println("Error al asignar foto nueva de perfil:" + e.toString());
            if (!MainScreen.serverError) {
                MainScreen.showMessage(StringTable.get(14, 10));
            }
        }
    }

    /**
     * In selectionMode the id is handed back through resultId and the scene ends. Otherwise it
     * acts when the kind is not 3, or the viewer is the owner, or read-only mode is on. It then
     * shows a message, sends request "36" unless operationBusy, and passes field 7 to
     * platformRequest even when the reply is an error code.
     */
    private void openLink() {
        if (this.selectionMode) {
            this.resultId = Integer.parseInt(contentItems[this.selectedItem][0]);
            this.confirmed = true;
        } else if (Integer.parseInt(contentItems[this.selectedItem][2]) != 3 || this.isOwner || this.readOnlyMode) {
            try {
                MainScreen.showMessage(StringTable.get(26, 11));
                if (!this.operationBusy) {
                    int target;
                    // The third request field is 0 for contentType 0 and 1 for every other type.
                    if (this.contentType == 0) {
                        target = 0;
                    } else {
                        target = 1;
                    }
                    byte[] response = MainScreen.fetchServerData("Contenidos", new String[]{"36", contentItems[this.selectedItem][0], Integer.toString(target)});
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(response);
                    DataInputStream dataInputStream = new DataInputStream(byteStream);
                    int result = dataInputStream.readInt();
                    // Zero and negative results show the entry of table 14 at their absolute
                    // value, so 0 shows entry 0.
                    if (result <= 0) {
                        MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
                    }
                    byteStream.close();
                    dataInputStream.close();
                }
                AppLink.midlet.platformRequest(contentItems[this.selectedItem][7]);
            } catch (Exception e) {
                if (!MainScreen.serverError) {
                    MainScreen.showMessage(StringTable.get(14, 10));
                }
            }
        }
    }

    private void deleteItem() {
        // Code "17" on the item id, sent through a confirmation dialog. updateView() is paused while
        // the dialog is open.
        String[] params = new String[]{"17", contentItems[this.selectedItem][0] + ""};
        this.active = false;
        Dialog dialog = new Dialog(StringTable.get(28, 3), StringTable.get(28, 1), StringTable.get(28, 2), "Contenidos", params);
        byte[] result = dialog.resultData;
        // A null result leaves the menu as it was. After a reply, the list is rebuilt again from
        // contentItems, which onItemDeleteResponse may already have reloaded.
        if (result != null) {
            onItemDeleteResponse(result);
            this.viewMode = 0;
            showContentList(this.pageOffset);
        }
        System.gc();
        this.active = true;
    }

    /**
     * Runs until confirmed or MainScreen.finished is set. While active is false, during a dialog,
     * passes neither update nor draw. Each active pass waits 30 ms after drawing.
     */
    public final void update() throws Exception {
        this.active = true;
        while (!this.confirmed && !MainScreen.finished) {
            if (this.active) {
                updateView();
                refresh();
                ResourceUtil.pause(30L);
            }
        }
    }

    /**
     * Fills the content band from rowBounds[4] to rowBounds[14] with the highlight color, then
     * draws the current mode. Mode 4 with no image draws only the band.
     */
    public final void render(Graphics graphics) throws Exception {
        graphics.setColor(MainScreen.colorHighlight);
        graphics.fillRect(0, MainScreen.rowBounds[4], MainCanvas.width, MainScreen.rowBounds[14] - MainScreen.rowBounds[4]);
        if (this.viewMode == 0 || this.viewMode == 1 || this.viewMode == 3 || this.viewMode == 2) {
            this.itemList.paint(graphics);
        } else if (this.viewMode == 4 && this.imagePreview != null) {
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image hangs from rowBounds[5],
            // centered across the screen.
            graphics.drawImage(this.imagePreview, MainCanvas.centerX, MainScreen.rowBounds[5], 17);
            this.itemList.paint(graphics);
        } else if (this.viewMode == 5) {
            // The shift applies after the addition, so y is the midpoint of rowBounds[3] and
            // rowBounds[14]. For example, 40 and 300 give 170. Anchor 3 is HCENTER | VCENTER.
            graphics.drawImage(MainScreen.playImage, MainCanvas.centerX, MainScreen.rowBounds[14] + MainScreen.rowBounds[3] >> 1, 3);
        }
    }

    /**
     * Sends the text field's content, with '^' replaced by spaces, as request "15" for the item. A
     * positive reply shows a message and leaves markedCursor set, which tells updateView to return
     * to the comments. Zero, negative and unreadable replies clear it, so the entry screen stays.
     */
    private void postComment(String itemId) {
        String text = (this.itemList.getText(2, 0) + "").replace('^', ' ');
        byte[] response = MainScreen.fetchServerData("Contenidos", new String[]{"15", itemId, text});
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(response);
            DataInputStream dataInputStream = new DataInputStream(byteStream);
            int result = dataInputStream.readInt();
            if (result > 0) {
                byteStream.close();
                dataInputStream.close();
                MainScreen.showMessage(StringTable.get(26, 4));
            } else if (result == 0) {
                MainScreen.showMessage(StringTable.get(26, 0));
                this.itemList.markedCursor = -1;
            } else {
                MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
                this.itemList.markedCursor = -1;
            }
        } catch (Exception e) {
            if (response == null || !MainScreen.serverError) {
                MainScreen.showMessage(StringTable.get(14, 10));
            }
            this.itemList.markedCursor = -1;
        }
    }

    // Returns true when no comments could be loaded.
    private boolean loadComments(String itemId) {
        boolean failed = false;
        // Asks for one page: the item id, commentsPerPage and commentPageOffset.
        byte[] response = MainScreen.fetchServerData("Contenidos", new String[]{"32", itemId, commentsPerPage + "", this.commentPageOffset + ""});
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(response);
            DataInputStream dataInputStream = new DataInputStream(byteStream);
            // Reply layout: an int count, then per comment three ints and three UTF strings,
            // stored out of order into fields 4, 5, 0, 1, 2 and 3.
            int count = dataInputStream.readInt();
            if (count > 0) {
                this.commentItems = new String[count][6];
                for (int row = 0; row < count; row++) {
                    this.commentItems[row][4] = Integer.toString(dataInputStream.readInt());
                    this.commentItems[row][5] = Integer.toString(dataInputStream.readInt());
                    this.commentItems[row][0] = Integer.toString(dataInputStream.readInt());
                    this.commentItems[row][1] = dataInputStream.readUTF();
                    this.commentItems[row][2] = dataInputStream.readUTF();
                    this.commentItems[row][3] = dataInputStream.readUTF();
                }
                byteStream.close();
                dataInputStream.close();
            } else if (count == 0) {
                failed = true;
                MainScreen.showMessage(StringTable.get(26, 0));
                this.itemList.markedCursor = -1;
                if (this.commentPageOffset > 0) {
                    this.commentPageOffset -= commentsPerPage;
                    if (this.commentPageOffset < 0) {
                        this.commentPageOffset = 0;
                    }
                } else {
                    this.commentPageOffset = 0;
                }
            } else {
                failed = true;
                MainScreen.showMessage(StringTable.get(14, Math.abs(count)));
                this.itemList.markedCursor = -1;
                this.commentPageOffset = 0;
            }
        } catch (Exception e) {
            failed = true;
            if (response == null || !MainScreen.serverError) {
                MainScreen.showMessage(StringTable.get(14, 10));
            }
            // On a read failure, the text of each group 0 entry below totalRows - 2 is set empty
            // before the mark is cleared.
            for (int row = 0; row < this.itemList.totalRows - 2; row++) {
                this.itemList.setText(0, row, "");
            }
            this.itemList.markedCursor = -1;
            this.commentPageOffset = 0;
        }
        return failed;
    }

    /**
     * Opens a single item by id with request "28". listOnlyMode makes buildContentRequest read one
     * row and go straight to the menu.
     */
    public final void openContent(int itemId) {
        this.listOnlyMode = true;
        buildContentRequest(new String[]{"28", Integer.toString(itemId)});
    }

    /**
     * Builds the item menu from one contentItems row and the thumbnail in imageCache. The rows it
     * adds, in order, are the ones updateView case 1 decodes by number.
     */
    private void buildMenu(String[] item) {
        this.itemList = new OptionList(MainScreen.rowBounds[3] + (MainScreen.rowHeight >> 1), MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        String[] backLabels = new String[]{StringTable.get(6, 0)};
        String[] backFonts = new String[backLabels.length];
        int[] backValues = new int[]{28};
        for (int index = 0; index < backFonts.length; index++) {
            backFonts[index] = MainScreen.smallFontName;
        }
        if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
            this.itemList.addValueGroup(10, 0, backLabels, backValues, 5, backFonts);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addValueGroup(5, 0, backLabels, backValues, 5, backFonts);
        }
        String[] titles = new String[1];
        if (item[1].equals("")) {
            titles[0] = StringTable.get(6, 14) + "~" + item[3];
        } else {
            titles[0] = item[1] + "~" + item[3];
        }
        String[] titleFonts = new String[titles.length];
        for (int index = 0; index < titleFonts.length; index++) {
            titleFonts[index] = MainScreen.smallFontName;
        }
        if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
            this.itemList.addImageGroup(10, 0, titles, this.imageCache, 5, titleFonts);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addImageGroup(5, 0, titles, this.imageCache, 5, titleFonts);
        }
        String[] options = null;
        // A match between contentType and the user id marks the viewer as owner.
        if (contentType == MainScreen.userId) {
            this.isOwner = true;
        }
        // The owner branch comes first, so an owner in read-only mode still gets the owner
        // options.
        if (this.isOwner) {
            if (Integer.parseInt(item[2]) == 4) {
                options = new String[]{StringTable.get(6, 11), StringTable.get(19, 0), StringTable.get(19, 3), StringTable.get(13, 11)};
            } else if (Integer.parseInt(item[2]) == 3) {
                options = new String[]{StringTable.get(6, 11), StringTable.get(19, 0), StringTable.get(19, 3), StringTable.get(6, 16)};
            } else {
                options = new String[]{StringTable.get(6, 11), StringTable.get(19, 0), StringTable.get(19, 3)};
            }
        } else if (!this.readOnlyMode && !this.isOwner) {
            options = new String[]{StringTable.get(6, 11), StringTable.get(19, 0)};
        } else if (this.readOnlyMode && !this.isOwner) {
            options = new String[]{StringTable.get(6, 11)};
        }
        String[] optionFonts = new String[options.length];
        for (int index = 0; index < optionFonts.length; index++) {
            optionFonts[index] = MainScreen.smallFontName;
        }
        if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
            this.itemList.addSimpleGroup(10, 10, options, 5, optionFonts);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addSimpleGroup(5, 10, options, 5, optionFonts);
        }
        // Non-owners get no action row for kind 3. This is why the row numbers in updateView() differ
        // by owner and kind.
        if (Integer.parseInt(item[2]) != 3 || this.isOwner) {
            String[] actionLabels;
            // In selectionMode the action row shows a choice label instead of the link label.
            if (this.selectionMode) {
                actionLabels = new String[]{StringTable.get(19, 4)};
            } else {
                actionLabels = new String[]{StringTable.get(19, 1)};
            }
            String[] actionFonts = new String[actionLabels.length];
            for (int index = 0; index < actionFonts.length; index++) {
                actionFonts[index] = MainScreen.smallFontName;
            }
            if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
                this.itemList.addWrappedGroup(10, actionLabels, 5, actionFonts);
            } else if (MainScreen.sizeIndex == 2) {
                this.itemList.addWrappedGroup(5, actionLabels, 5, actionFonts);
            }
        }
        String[] descriptionLabels = new String[]{StringTable.get(19, 2)};
        String[] descriptionTexts = new String[]{item[4]};
        String[] descriptionFonts = new String[descriptionLabels.length];
        for (int index = 0; index < descriptionFonts.length; index++) {
            descriptionFonts[index] = MainScreen.smallFontName;
        }
        // The description is a fixed text from field 4 with limit 0.
        int[] modes = new int[]{OptionList.MODE_FIXED};
        int[] limits = new int[]{0};
        if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
            this.itemList.addTextGroup(10, 10, descriptionLabels, descriptionTexts, 5, 6, descriptionFonts, modes, limits);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addTextGroup(5, 10, descriptionLabels, descriptionTexts, 5, 6, descriptionFonts, modes, limits);
        }
        MainScreen.setFooterText(StringTable.get(21, 36));
    }

    /**
     * Builds the comment entry screen: item icon, back, a text field labeled with
     * MainScreen.userName and limited to OptionList.defaultWidth, and a send row. Its text group
     * is group 2, which the getText and setLabel calls in updateView depend on.
     */
    private void showSaveMenu() {
        // sizeIndex 0 and 1 start the list at rowBounds[4]. Every other value uses the bounds
        // rowBounds[3] + 4 to rowBounds[14] - 2.
        if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
            this.itemList = new OptionList(MainScreen.rowBounds[4], MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        } else {
            this.itemList = new OptionList(MainScreen.rowBounds[3] + 4, MainScreen.rowBounds[14] - 2);
        }
        Image[] icons = new Image[]{this.imageCache[0]};
        String[] iconFonts = new String[icons.length];
        for (int index = 0; index < iconFonts.length; index++) {
            iconFonts[index] = MainScreen.smallFontName;
        }
        this.itemList.addIconGroup(0, 5, icons, 5, iconFonts);
        String[] backLabels = new String[]{StringTable.get(6, 0)};
        String[] backFonts = new String[backLabels.length];
        int[] backValues = new int[]{28};
        for (int index = 0; index < backFonts.length; index++) {
            backFonts[index] = MainScreen.smallFontName;
        }
        if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
            this.itemList.addValueGroup(10, 0, backLabels, backValues, 5, backFonts);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addValueGroup(5, 0, backLabels, backValues, 5, backFonts);
        }
        String[] inputLabels = new String[]{MainScreen.userName};
        String[] inputTexts = new String[]{""};
        String[] inputFonts = new String[inputLabels.length];
        for (int index = 0; index < inputFonts.length; index++) {
            inputFonts[index] = MainScreen.smallFontName;
        }
        int[] inputModes = new int[inputLabels.length];
        for (int index = 0; index < inputModes.length; index++) {
            inputModes[index] = OptionList.MODE_FIXED;
        }
        int[] inputLimits = new int[]{OptionList.defaultWidth};
        if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
            this.itemList.addTextGroup(10, 10, inputLabels, inputTexts, 5, 6, inputFonts, inputModes, inputLimits);
        } else if (MainScreen.sizeIndex == 2) {
            this.itemList.addTextGroup(5, 10, inputLabels, inputTexts, 2, 6, inputFonts, inputModes, inputLimits);
        }
        String[] sendLabels = new String[]{StringTable.get(20, 0)};
        String[] sendFonts = new String[sendLabels.length];
        for (int index = 0; index < sendFonts.length; index++) {
            sendFonts[index] = MainScreen.smallFontName;
        }
        this.itemList.addWrappedGroup(10, sendLabels, 5, sendFonts);
        MainScreen.setFooterText(StringTable.get(21, 36));
    }

    /**
     * Builds the comments screen and loads the page at commentPageOffset itself. When loading
     * fails, only the icon, back and write rows exist.
     */
    private void showComments() {
        this.itemList = new OptionList(MainScreen.rowBounds[4], MainScreen.rowBounds[13] + (MainScreen.rowHeight >> 1));
        Image[] icons = new Image[]{this.imageCache[0]};
        String[] iconFonts = new String[icons.length];
        for (int index = 0; index < iconFonts.length; index++) {
            iconFonts[index] = MainScreen.smallFontName;
        }
        this.itemList.addIconGroup(0, 5, icons, 5, iconFonts);
        String[] backLabels = new String[]{StringTable.get(6, 0)};
        String[] backFonts = new String[backLabels.length];
        int[] backValues = new int[]{28};
        for (int index = 0; index < backFonts.length; index++) {
            backFonts[index] = MainScreen.smallFontName;
        }
        this.itemList.addValueGroup(10, 0, backLabels, backValues, 5, backFonts);
        String[] writeLabels = new String[]{StringTable.get(20, 0)};
        String[] writeFonts = new String[writeLabels.length];
        for (int index = 0; index < writeFonts.length; index++) {
            writeFonts[index] = MainScreen.smallFontName;
        }
        this.itemList.addWrappedGroup(10, writeLabels, 5, writeFonts);
        // loadComments returns true on failure, so comment and paging rows are added only when a
        // page was read.
        if (!loadComments(contentItems[this.selectedItem][0])) {
            String[] commentTitles = new String[this.commentItems.length];
            String[] commentTexts = new String[this.commentItems.length];
            for (int index = 0; index < this.commentItems.length; index++) {
                commentTitles[index] = this.commentItems[index][1] + " " + this.commentItems[index][3];
                commentTexts[index] = this.commentItems[index][2];
            }
            String[] commentFonts = new String[this.commentItems.length];
            for (int index = 0; index < commentFonts.length; index++) {
                commentFonts[index] = MainScreen.smallFontName;
            }
            int[] modes = new int[commentTitles.length];
            for (int index = 0; index < modes.length; index++) {
                modes[index] = OptionList.MODE_FIXED;
            }
            int[] limits = new int[commentTitles.length];
            for (int index = 0; index < limits.length; index++) {
                limits[index] = 0;
            }
            // Unlike the other screens, every sizeIndex other than 0 or 1 takes the 5, 10 spacing
            // here.
            if (MainScreen.sizeIndex == 0 || MainScreen.sizeIndex == 1) {
                this.itemList.addTextGroup(10, 10, commentTitles, commentTexts, 5, 6, commentFonts, modes, limits);
            } else {
                this.itemList.addTextGroup(5, 10, commentTitles, commentTexts, 5, 6, commentFonts, modes, limits);
            }
            String[] navLabels = new String[]{StringTable.get(17, 1), StringTable.get(17, 2)};
            String[] navFonts = new String[navLabels.length];
            int[] navValues = new int[navLabels.length];
            for (int index = 0; index < navFonts.length; index++) {
                navFonts[index] = MainScreen.smallFontName;
            }
            navValues[0] = 26;
            navValues[1] = 27;
            if (MainScreen.sizeIndex == 0) {
                this.itemList.addValueGroup(10, 15, navLabels, navValues, 5, navFonts);
            } else if (MainScreen.sizeIndex == 1) {
                this.itemList.addValueGroup(5, 0, navLabels, navValues, 5, navFonts);
            } else if (MainScreen.sizeIndex == 2) {
                this.itemList.addValueGroup(5, 0, navLabels, navValues, 5, navFonts);
            }
        }
        MainScreen.setFooterText(StringTable.get(21, 63));
    }

    /**
     * Shows a message chosen by the sign of the delete reply, then rebuilds the comments screen,
     * which reloads the current page. A read failure shows the generic message and reloads too.
     */
    private void onCommentDeleteResponse(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteStream);
            int result = dataInputStream.readInt();
            if (result > 0) {
                byteStream.close();
                dataInputStream.close();
                MainScreen.showMessage(StringTable.get(26, 4));
            } else if (result == 0) {
                MainScreen.showMessage(StringTable.get(26, 0));
                this.itemList.markedCursor = -1;
            } else {
                MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
                this.itemList.markedCursor = -1;
            }
            showComments();
            byteStream.close();
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println("deleteComment Exception:" + e);
            MainScreen.showMessage(StringTable.get(14, 10));
            showComments();
        }
    }

    /**
     * After a successful delete the list is reloaded. It goes one page back when pageOffset is
     * above 0 (5 becomes 0), reloads the same first page when contentItems held more than one row,
     * and otherwise ends the scene. The list screen is then rebuilt from whatever contentItems now
     * holds.
     */
    private void onItemDeleteResponse(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteStream);
            int result = dataInputStream.readInt();
            // Zero or negative results show the table 14 entry at their absolute value and leave
            // the lists unchanged.
            if (result <= 0) {
                MainScreen.showMessage(StringTable.get(14, Math.abs(result)));
            } else {
                MainScreen.showMessage(StringTable.get(26, 1));
                if (pageOffset > 0) {
                    this.viewMode = 0;
                    pageOffset -= itemsPerPage;
                    if (pageOffset < 0) {
                        pageOffset = 0;
                    }
                    buildContentRequest(new String[]{"30", contentType + "", categoryId + "", itemsPerPage + "", pageOffset + ""});
                } else if (contentItems.length > 1) {
                    buildContentRequest(new String[]{"30", contentType + "", categoryId + "", itemsPerPage + "", pageOffset + ""});
                } else {
                    this.confirmed = true;
                }
                showContentList(pageOffset);
                selectedItem = -1;
            }
            byteStream.close();
            dataInputStream.close();
        } catch (Exception e) {
            if (data == null || !MainScreen.serverError) {
                MainScreen.showMessage(StringTable.get(14, 10));
            }
        }
    }

    /**
     * Stores every key as it is, 5, 12288 and 16384 included. updateView consumes it on the next
     * frame.
     */
    public final void onKey(int key) throws Exception {
        switch (key) {
            case 5:
            case 12288:
            case 16384:
                this.keyCode = key;
                return;
            default:
                this.keyCode = key;
                return;
        }
    }
}
