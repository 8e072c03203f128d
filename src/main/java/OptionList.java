/*
 * Keeps a vertical list of rows split into up to maxGroups groups and draws it, with a scrollbar,
 * through a MIDP Graphics. Each group holds one kind of row: image or icon with label, plain
 * label, inline or boxed text field, animated sprite, centred banner or centred image. Each add
 * method bumps groupCount, stores the group's settings through addGroup at index groupCount - 1,
 * and calls layout, which measures the new rows into rowHeights and the flat rowSizes array.
 * handleKey moves a flat cursor over all rows and maps it to selGroup and selRow; in edit mode it
 * turns digit keys into multi-tap text in inputBuffer, which setText writes back into the row.
 * paint walks the groups in order, carrying paintY and paintRow between them, and draws only rows
 * from firstVisible to lastVisible once the content is taller than the view.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionList
{
  /**
   * Row count across all groups; it bounds the flat cursor and the rowSizes index. Animated groups
   * add their sprite count rather than their label count.
   */
  public int totalRows;
  public int groupCount;
  /**
   * Only the length of each entry is read, as the row count of that group; the int values
   * themselves are never written and stay zero.
   */
  public int[][] groupRows;
  public int[] groupTypes;
  public int[] rowSpacing;
  public int[] groupX;
  public int[] groupGap;
  public String[][] groupLabels;
  public String[][] texts;
  /**
   * Per row, a frame index into MainScreen.iconSet drawn beside the label; -1 means the row has no
   * icon and its height comes from the text alone.
   */
  public int[][] groupValues;
  /**
   * Per text row, compared with TYPE_PASSWORD to mask the text and copied into inputMode when a
   * digit arrives; MODE_DIGIT types only digits, any other value cycles through letters.
   */
  public int[][] rowModes;
  public int[][] rowHeights;
  /**
   * Height plus spacing of every row in flat order, group after group, with the gap before the
   * next group added to a group's last row by updateGroupOffsets. It has room for 100 rows.
   */
  public int[] rowSizes;
  public String[][] rowFonts;
  /**
   * Per text row, the most characters inputBuffer may hold; 0 leaves the row read-only, and a
   * positive value also sizes the box of a type 6 row.
   */
  public int[][] maxLengths;
  public int totalHeight;
  /**
   * Widest label of all type 3 rows plus 5, so every inline text starts in one column.
   */
  public int labelWidth;
  public int fieldWidth;
  public int iconGap;
  /**
   * firstVisible and lastVisible are inclusive flat row indices of the window drawn when
   * scrollable.
   */
  public int firstVisible;
  public int lastVisible;
  public int cursor;
  /**
   * -1 until the fire key (code 5) marks a row, then the flat index of that row; each new group
   * resets it to -1.
   */
  public int markedCursor;
  public int top;
  public int bottom;
  /**
   * Scratch flat index used by computeRowHeights while it writes rowSizes.
   */
  public int rowOffset;
  private int scrollUnit;
  /**
   * Pixel offset of the scrollbar thumb below top, set by handleKey.
   */
  public int scrollOffset;
  private int thumbHeight;
  private int viewHeight;
  /**
   * Group and row of the cursor, derived from cursor by updateSelection.
   */
  public int selGroup;
  public int selRow;
  public static int rightMargin;
  /**
   * Caret blink period in milliseconds: after lastBlinkTime the caret stays hidden for one period,
   * is shown for the next, and then the clock restarts.
   */
  public static int blinkDelay = 500;
  /**
   * paintY and paintRow carry the drawing position and flat row number from one group to the next
   * during a single paint.
   */
  public int paintY;
  public int paintRow;
  /**
   * Set once the content is taller than viewHeight and never cleared in this class; from then on
   * only the visible window is drawn and the scrollbar appears.
   */
  private boolean scrollable = false;
  /**
   * True while the cursor moves between rows; false while the selected text row is being edited.
   */
  public boolean navigating;
  public static int maxGroups = 10;
  public static int defaultWidth = 160;
  /**
   * A single list-wide array indexed by row within the group, so an image group and an icon group
   * share it and the later one replaces it.
   */
  public Image[] images;
  /**
   * Sprites of the animated group, indexed by row, with frameIndex holding each one's current
   * frame.
   */
  public Sprite[] animations;
  public int[] frameIndex;
  public long lastFrameTime;
  /**
   * Milliseconds between animation frames; replaced by addAnimatedGroup.
   */
  public long frameDelay = 2000L;
  /**
   * Working copy of the selected text row's text; refilled by updateSelection and written back
   * with setText after each edit.
   */
  public StringBuffer inputBuffer;
  /**
   * Caret position in inputBuffer, from 0 up to its length; new characters are inserted here.
   */
  public int charPos;
  private int inputMode;
  public static int MODE_DIGIT = 0;
  public static int MODE_CYCLE = 1;
  public static int MODE_FIXED = 2;
  public static int TYPE_PASSWORD = 3;
  /**
   * Multi-tap state: pendingKey is the digit key just pressed, lastKey the one before, cycleIndex
   * the keyMap entry shown for a repeated key. handleKey clears all three after 1000 ms without a
   * digit.
   */
  private int pendingKey;
  private int lastKey;
  private long lastKeyTime;
  private int cycleIndex;
  /**
   * Time of the last non-zero key; paint also reuses and resets it as the clock for stepping the
   * marquee of long labels.
   */
  public long lastInputTime;
  /**
   * Marquee offset shared by all rows; reset to 0 whenever the cursor moves.
   */
  public int scrollPos;
  public long lastBlinkTime;
  /**
   * Milliseconds between marquee steps.
   */
  public long cursorBlinkDelay = 500L;
  // Multi-tap characters for the keys 0 to 9; the last entry of each row is the digit itself
  public String[][] keyMap = { new String[] { " ", ":", "\050", "\051", "\277", "\077", "0" }, 
    new String[] { ".", ",", "1" }, 
    new String[] { "a", "b", "c", "2" }, 
    new String[] { "d", "e", "f", "3" }, 
    new String[] { "g", "h", "i", "4" }, 
    new String[] { "j", "k", "l", "5" }, 
    new String[] { "m", "n", "ñ", "o", "6" }, 
    new String[] { "p", "q", "r", "s", "7" }, 
    new String[] { "t", "u", "v", "8" }, 
    new String[] { "w", "x", "y", "z", "9" } };

  /**
   * top and bottom are the pixel bounds of the list area and viewHeight their difference. The
   * per-group arrays are sized by maxGroups, so at most that many groups can be added.
   */
  public OptionList(int top, int bottom)
  {
    this.groupCount = 0;
    this.groupRows = new int[maxGroups][];
    this.groupTypes = new int[maxGroups];
    this.rowSpacing = new int[maxGroups];
    this.groupX = new int[maxGroups];
    this.groupGap = new int[maxGroups];
    this.groupLabels = new String[maxGroups][];
    this.texts = new String[maxGroups][];
    this.groupValues = new int[maxGroups][];
    this.rowModes = new int[maxGroups][];
    this.rowHeights = new int[maxGroups][];
    this.rowFonts = new String[maxGroups][];
    this.maxLengths = new int[maxGroups][];
    this.markedCursor = -1;
    this.firstVisible = 0;
    this.top = top;
    this.bottom = bottom;
    this.viewHeight = (bottom - top);
    this.rowOffset = 0;
    this.rowSizes = new int[100];
    this.inputBuffer = new StringBuffer();
    this.inputMode = MODE_CYCLE;
    this.lastInputTime = System.currentTimeMillis();
    this.lastBlinkTime = System.currentTimeMillis();
    this.navigating = true;
    // MainScreen.sizeIndex picks one of three spacing presets; for presets 0 and 1 fieldWidth
    // leaves room for the scroll arrow image. With any other sizeIndex fieldWidth and iconGap stay
    // 0, and since rightMargin is static the last list built sets it for all.
    if (MainScreen.sizeIndex == 0) {
      this.fieldWidth = (MainCanvas.width - MainScreen.downImage.getWidth() - 10);
      this.iconGap = 15;
      rightMargin = 4;
    } else if (MainScreen.sizeIndex == 1) {
      this.fieldWidth = (MainCanvas.width - MainScreen.downImage.getWidth() - 6);
      this.iconGap = 5;
      rightMargin = 2;
    } else if (MainScreen.sizeIndex == 2) {
      this.fieldWidth = (MainCanvas.width - 4);
      this.iconGap = 3;
      rightMargin = 2;
    }
  }

  /**
   * Adds a type 1 group: an image from images beside each label, both indexed by row. Like every
   * add method it bumps groupCount before addGroup, which writes index groupCount - 1, and lays
   * out only afterwards, because layout measures the last group.
   */
  public final void addImageGroup(int x, int gap, String[] labels, Image[] images, int spacing, String[] fonts)
  {
    int count = labels.length;
    this.images = images;

    this.groupCount += 1;
    addGroup(1, count, spacing, x, gap, labels, fonts);
    this.totalRows += labels.length;

    layout();
  }

  /**
   * Adds a type 2 group whose rows show the iconSet frame named in values next to the label.
   */
  public final void addValueGroup(int x, int gap, String[] labels, int[] values, int spacing, String[] fonts)
  {
    int count = labels.length;
    this.groupCount += 1;
    this.groupValues[(this.groupCount - 1)] = values;

    addGroup(2, count, spacing, x, gap, labels, fonts);
    this.totalRows += labels.length;
    layout();
  }

  /**
   * Adds a text group; type 3 gives a label with inline text and type 6 a label over a text box,
   * the two types handleKey edits. texts, modes and maxLengths are stored before layout because
   * the type 6 height reads them.
   */
  public final void addTextGroup(int x, int gap, String[] labels, String[] texts, int spacing, int type, String[] fonts, int[] modes, int[] maxLengths)
  {
    int groupType = type;
    int count = labels.length;
    this.groupCount += 1;
    addGroup(groupType, count, spacing, x, gap, labels, fonts);
    this.rowModes[(this.groupCount - 1)] = modes;
    this.texts[(this.groupCount - 1)] = texts;
    this.maxLengths[(this.groupCount - 1)] = maxLengths;

    this.totalRows += labels.length;
    layout();
  }

  /**
   * Adds a type 4 group of plain labels.
   */
  public final void addSimpleGroup(int x, int gap, String[] labels, int spacing, String[] fonts)
  {
    int count = labels.length;
    this.groupCount += 1;
    addGroup(4, count, spacing, x, gap, labels, fonts);
    this.totalRows += labels.length;
    layout();
  }

  /**
   * Adds a type 5 group of sprites, each drawn centred on x; frameDelay and the frame clock are
   * set after layout since only painting uses them.
   */
  public final void addAnimatedGroup(int x, int gap, String[] labels, Sprite[] animations, int spacing, String[] fonts, int frameDelay)
  {
    int count = labels.length;
    this.groupCount += 1;
    addGroup(5, count, spacing, x, gap, labels, fonts);
    // totalRows grows by the sprite count, while the group's row arrays are sized from labels.
    this.totalRows += animations.length;
    this.animations = animations;
    this.frameIndex = new int[animations.length];
    layout();
    this.lastFrameTime = System.currentTimeMillis();
    this.frameDelay = frameDelay;
  }

  /**
   * Adds a type 8 group of banners, measuring each label in its own font to find the widest.
   */
  public final void addWrappedGroup(int gap, String[] labels, int spacing, String[] fonts)
  {
    int count = labels.length;
    try {
      StringTable.setFont(fonts[0]);
      int maxWidth = StringTable.stringWidth(labels[0]);
      for (int k = 1; k < labels.length; k++) {
        StringTable.setFont(fonts[k]);

        if (StringTable.stringWidth(labels[k]) > maxWidth)
          maxWidth = StringTable.stringWidth(labels[k]);
      }
      // The x passed below leaves 15 pixels each side of the widest label once the banner is drawn
      // width - 2x wide: width 176 and widest label 100 give x = (176 - 100 - 30) >> 1 = 23 and a
      // bar 130 wide.
      this.groupCount += 1;
      // centred horizontally on the widest label
      addGroup(8, count, spacing, MainCanvas.width - maxWidth - 30 >> 1, gap, labels, fonts);
      this.totalRows += labels.length;
      layout();
    } catch (Exception e) {
    }
  }

  /**
   * Adds a type 9 group of centred images with no text; the labels array only sets the row count
   * and holds nulls.
   */
  public final void addIconGroup(int x, int gap, Image[] images, int spacing, String[] fonts)
  {
    String[] labels = new String[images.length];
    int count = images.length;
    this.images = images;

    this.groupCount += 1;
    addGroup(9, count, spacing, x, gap, labels, fonts);
    this.totalRows += images.length;
    layout();
  }

  private int getGroupType(int group)
  {
    return this.groupTypes[group];
  }

  /**
   * Lays out the newest group: measures its rows, adds its height minus one rowSpacing to
   * totalHeight, then finds the last row that fits from firstVisible.
   */
  private void layout() {
    computeRowHeights(this.groupCount - 1);
    this.totalHeight += groupHeight(this.groupCount - 1);
    this.totalHeight -= this.rowSpacing[(this.groupCount - 1)];
    this.markedCursor = -1;

    if (this.totalHeight > this.viewHeight) {
      this.scrollable = true;
      // Thumb height shrinks with row count: a view of 200 with 25 rows gives 200 / 25 + 1 = 9.
      this.thumbHeight = (this.viewHeight / this.totalRows + 1);
    }
    int i = this.firstVisible;
    int j = 0;
    int k = this.bottom - this.top;

    for (i = this.firstVisible; ; i++) { if ((k <= j) || (i >= this.totalRows)) {
        break;
      }
      j += this.rowSizes[i];
    }

    // The loop ends one past the last row added, and a last row that only partly fits is dropped.
    // A view of 100 and rows of 40 from row 0 sum to 120 at row 2; the step back gives 2 and,
    // since 120 > 100, lastVisible becomes 1.
    i--;

    if (j > k) {
      i--;
    }
    this.lastVisible = i;
    // updateVisibleRange then re-measures every group with its gaps and may move the window again.
    updateVisibleRange();
  }

  /**
   * Measures each row of one group in its own font, storing rowHeights and the row's rowSizes
   * entry. rowOffset first becomes the flat index of the group's first row, the sum of the earlier
   * groups' row counts. Any exception ends the pass quietly.
   */
  private void computeRowHeights(int group) {
    try {
      int type = getGroupType(group);
      this.rowOffset = 0;

      for (int j = 0; j < group; j++) {
        this.rowOffset += this.groupRows[j].length;
      }
      for (int j = 0; j < this.groupRows[group].length; j++)
      {
        StringTable.setFont(this.rowFonts[group][j]);

        switch (type)
        {
        case 1:
        {
          // Types 1 and 2 take the taller of the label text and the image or icon.
          int height = StringTable.fontHeight();
          try {
            height = Math.max(StringTable.fontHeight(), StringTable.textHeight(this.groupLabels[group][j]));
          } catch (Exception e) {
          }
          this.rowHeights[group][j] = Math.max(this.images[j].getHeight(), height);
          break;
        }
        case 2:
        {
          int height = StringTable.fontHeight();
          try {
            height = Math.max(StringTable.fontHeight(), StringTable.textHeight(this.groupLabels[group][j]));
          } catch (Exception e) {
          }
          if (this.groupValues[group][j] != -1)
            this.rowHeights[group][j] = Math.max(MainScreen.iconSet.getFrameHeight(this.groupValues[group][j]), height);
          else {
            this.rowHeights[group][j] = height;
          }
          break;
        }
        case 3:
          this.rowHeights[group][j] = StringTable.fontHeight();
          if (this.labelWidth < StringTable.stringWidth(this.groupLabels[group][j]) + 5)
          {
            this.labelWidth = (StringTable.stringWidth(this.groupLabels[group][j]) + 5);
          }
          break;
        case 4:
          this.rowHeights[group][j] = StringTable.fontHeight();
          break;
        case 5:
          this.rowHeights[group][j] = this.animations[j].getFrameHeight(0);

          break;
        case 6:
          // With a limit, the box fits the longer of the current text and a sample of one "a "
          // pair per two allowed characters, so a limit of 10 measures "a a a a a " wrapped to
          // fieldWidth. The label line and padding of 4 before and after the box (1 in preset 2)
          // complete the height.
          if (this.maxLengths[group][j] > 0) {
            // sample text of roughly the maximum length, used to size the input box
            StringBuffer sample = new StringBuffer();

            for (int c = 0; c < this.maxLengths[group][j]; c += 2) {
              sample.append("a");
              sample.append(" ");
            }
            int wrappedHeight = StringTable.textHeight(StringTable.wrapText(sample.toString(), this.fieldWidth));

            if (wrappedHeight < StringTable.textHeight(StringTable.wrapText(this.texts[group][j], this.fieldWidth)))
              wrappedHeight = StringTable.textHeight(StringTable.wrapText(this.texts[group][j], this.fieldWidth));
            if ((MainScreen.sizeIndex == 0) || (MainScreen.sizeIndex == 1))
              this.rowHeights[group][j] = (StringTable.fontHeight() + 4 + wrappedHeight + 4);
            else
              this.rowHeights[group][j] = (StringTable.fontHeight() + 1 + wrappedHeight + 1);
          }
          else {
            // Without a limit the box fits the current text, or one empty line when there is none.
            if ((MainScreen.sizeIndex == 0) || (MainScreen.sizeIndex == 1)) {
              if (this.texts[group][j].length() > 0)
                this.rowHeights[group][j] = (StringTable.fontHeight() + 4 + StringTable.textHeight(StringTable.wrapText(this.texts[group][j], this.fieldWidth)) + 4);
              else
                this.rowHeights[group][j] = (StringTable.fontHeight() + 4 + StringTable.fontHeight() + 4);
            }
            else if (MainScreen.sizeIndex == 2) {
              if (this.texts[group][j].length() > 0)
                this.rowHeights[group][j] = (StringTable.fontHeight() + 1 + StringTable.textHeight(StringTable.wrapText(this.texts[group][j], this.fieldWidth)) + 1);
              else
                this.rowHeights[group][j] = (StringTable.fontHeight() + 1 + StringTable.fontHeight() + 1);
            }
          }
          break;
        case 8:
          if (MainScreen.sizeIndex == 0)
            this.rowHeights[group][j] = (StringTable.fontHeight() + 12);
          else if (MainScreen.sizeIndex == 1)
            this.rowHeights[group][j] = (StringTable.fontHeight() + 6);
          else if (MainScreen.sizeIndex == 2)
            this.rowHeights[group][j] = (StringTable.fontHeight() + 4);
          break;
        case 9:
          this.rowHeights[group][j] = this.images[j].getHeight();
          break;
        default:
          break;
        }

        // Writes the flat entry; the gap to the next group is not part of it here,
        // updateGroupOffsets adds that.
        this.rowSizes[this.rowOffset] = (this.rowHeights[group][j] + this.rowSpacing[group]);
        this.rowOffset += 1;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns the stored text, which setText keeps in its wrapped form.
   */
  public final String getText(int group, int row) {
    return this.texts[group][row];
  }

  /**
   * Stores new text for a row, wrapped to fieldWidth, then re-measures its group and sums
   * totalHeight over all groups. The visible window is recomputed only when the content exceeds
   * the view.
   */
  public final void setText(int group, int row, String text)
  {
    try
    {
      StringTable.setFont(this.rowFonts[group][row]);

      // Both null and empty store an empty string.
      if ((text == null) || (text.equals(""))) {
        this.rowHeights[group][row] = StringTable.fontHeight();
        this.texts[group][row] = "";
      } else {
        String wrapped = StringTable.wrapText(text, this.fieldWidth);
        this.texts[group][row] = wrapped;
      }

      computeRowHeights(group);

      this.totalHeight = 0;
      for (int i = 0; i < this.groupCount; i++) {
        this.totalHeight += groupHeight(i);
      }

      if (this.totalHeight > this.viewHeight) {
        this.scrollable = true;
        this.thumbHeight = (this.viewHeight / this.totalRows + 1);
        updateVisibleRange();
      }
    } catch (Exception e) {
      System.out.println("398-optionlist:" + e.toString());
    }
  }

  /**
   * Replaces a label with a copy; row heights and label widths are not re-measured here.
   */
  public final void setLabel(int group, int row, String label)
  {
    this.groupLabels[group][row] = new String(label);
  }

  public final Image getImage(int index) {
    return this.images[index];
  }

  /**
   * Draws the editing caret after column characters of text, placed the way the text wraps to
   * width, in colorLoading.
   */
  private void drawCursor(Graphics g, String text, int x, int y, int width, int column)
  {
    int cursorX = 0;
    int cursorY = 0;
    int col = column;
    if (System.currentTimeMillis() > this.lastBlinkTime + blinkDelay) {
      try {
        // For a password row all but the last character is masked before measuring, matching what
        // paint shows while editing.
        if (this.rowModes[this.selGroup][this.selRow] == TYPE_PASSWORD) {
          StringBuffer masked = new StringBuffer(text);
          for (int c = 0; c < text.length() - 1; c++) {
            masked.setCharAt(c, '*');
          }
          text = masked.toString();
        }
        String wrapped = StringTable.wrapText(text, width);
        String[] lines = StringTable.splitLines(wrapped);
        // cursorY starts at the bottom of the first line; the caret is drawn upward from it by one
        // font height.
        cursorY = y + StringTable.fontHeight() + StringTable.lineGap();

        // Each line except the last is given a trailing space, so the break after it counts as one
        // column.
        for (int n = 0; n < lines.length - 1; n++) {
          lines[n] = (lines[n] + " ");
        }

        // find the line holding the cursor column
        int line = 0;
        int found = 0;
        // Walks down the lines, taking each line's length off col until col falls inside a line;
        // col equal to the last line's length stays there as its end. With lines "abc " and "de":
        // col 1 stays on the first line, col 5 becomes 1 on the second (after "d"), and col 6
        // becomes 2 on the second, where the found branch still steps line past the end and the
        // check below steps it back.
        for (; (line < lines.length) && (col + 1 > lines[line].length()) && (found == 0); line++)
        {
          if ((col >= lines[line].length()) && ((col != lines[line].length()) || (line != lines.length - 1)))
          {
            col -= lines[line].length();
            cursorY += StringTable.fontHeight() + StringTable.lineGap();
          } else {
            found = 1;
          }
        }
        if (line >= lines.length) {
          line--;
        }
        if (line < 0) {
          line = 0;
        }

        if (lines[line].length() > 0)
        {
          if (col == 0)
          {
            cursorX = x;
          } else {
            cursorX = x + StringTable.stringWidth(lines[line].substring(0, col));
          }
        }
        else cursorX = x + StringTable.stringWidth("");
      }
      catch (Exception e)
      {
        System.out.println("ERROR EN POS CURSOR: " + e.toString());
      }
      g.setColor(MainScreen.colorLoading);
      g.drawLine(cursorX + 1, cursorY, cursorX + 1, cursorY - StringTable.fontHeight());

      if (System.currentTimeMillis() > this.lastBlinkTime + blinkDelay + blinkDelay) {
        this.lastBlinkTime = System.currentTimeMillis();
      }
    }
  }

  /**
   * Re-measures all rows, then moves the window so the cursor stays in it. handleKey first sets
   * firstVisible or lastVisible to the cursor when it steps past an edge; this method fills the
   * rest of the view from that edge. With the cursor strictly inside only lastVisible is
   * recounted, and when the window is just the cursor's row nothing moves.
   */
  public final void updateVisibleRange()
  {
    updateGroupOffsets();
    int j = 0;
    if ((this.cursor != this.firstVisible) || (this.cursor != this.lastVisible))
    {
      // Cursor at the top edge: count rows downward for the new last row, dropping a partly
      // fitting one as layout does.
      if (this.cursor == this.firstVisible)
      {
        int i = this.firstVisible;

        for (; (this.viewHeight > j) && (i < this.totalRows); i++) {
          j += this.rowSizes[i];
        }
        i--;
        if ((j > this.viewHeight) && (i > this.firstVisible)) {
          i--;
        }
        this.lastVisible = i;
      } else if (this.cursor == this.lastVisible)
      {
        int i = this.lastVisible;

        for (; (this.viewHeight > j) && (i >= 0); i--) {
          j += this.rowSizes[i];
        }
        // The first i++ undoes the final step; the second drops a row that would only partly fit,
        // unless it is the cursor's row alone, which is kept and clipped to the view.
        // With a view of 100 and rows of 40, lastVisible 5 gives firstVisible 4.
        i++;
        if ((j > this.viewHeight) && (i < this.lastVisible)) {
          i++;
        }
        this.firstVisible = i;
      }

      // Whichever edge moved, lastVisible is recounted from firstVisible, and totalHeight becomes
      // the sum of rowSizes, which includes the group gaps.
      int i = this.firstVisible;

      for (j = 0; (this.viewHeight > j) && (i < this.totalRows); i++) {
        j += this.rowSizes[i];
      }
      i--;
      if ((j > this.viewHeight) && (i > this.firstVisible)) {
        i--;
      }
      this.lastVisible = i;

      this.totalHeight = 0;
      for (i = 0; i < this.totalRows; i++) {
        this.totalHeight += this.rowSizes[i];
      }
    }

    if (this.totalHeight > this.viewHeight) {
      this.scrollable = true;
      this.thumbHeight = (this.viewHeight / this.totalRows + 1);
    }
  }

  /**
   * Re-measures every group and adds the following group's groupGap to the last row of each group
   * but the last. computeRowHeights overwrites a group's entries first, so repeated calls don't
   * pile up gaps.
   */
  private void updateGroupOffsets()
  {
    int i = 0;

    for (int j = 0; j < this.groupCount; j++) {
      computeRowHeights(j);
      i += this.groupRows[j].length;

      if (j < this.groupCount - 1)
        this.rowSizes[(i - 1)] += this.groupGap[(j + 1)];
    }
  }

  /**
   * Maps the flat cursor to a group and row by walking cumulative row counts. With groups of 3 and
   * 4 rows and cursor 5, j becomes 3, then 7 at group 1, and selRow is 5 - (7 - 4) = 2.
   */
  private void updateSelection()
  {
    int i = 0;
    int j = 0;

    j = this.groupRows[0].length;

    while (this.cursor >= j) {
      i++;
      j += this.groupRows[i].length;
    }

    if (i == 0) {
      this.selGroup = i;
      this.selRow = this.cursor;
    } else {
      this.selGroup = i;
      this.selRow = (this.cursor - (j - this.groupRows[i].length));
    }

    // On a text row the row's text is appended to inputBuffer, which handleKey empties before
    // moving, and the caret goes to its end.
    if ((getGroupType(this.selGroup) == 3) || (getGroupType(this.selGroup) == 6)) {
      this.inputBuffer.append(this.texts[this.selGroup][this.selRow]);
      this.charPos = this.texts[this.selGroup][this.selRow].length();
    }
  }

  /**
   * Takes one key code. While navigating, codes 12288 and 16384 step the cursor back and forward,
   * and code 5 starts editing a text row with a non-zero limit or else marks the cursor. While
   * editing, digits type, star and pound delete, 4096 and 8192 move the caret, and code 5 marks
   * the cursor and ends editing. Every call ends by moving the scrollbar thumb.
   */
  public final void handleKey(int key)
  {
    if (key != 0) {
      this.lastInputTime = System.currentTimeMillis();
    }
    // More than a second since the last digit ends any multi-tap sequence, so the next press of
    // the same key starts a new character.
    if (System.currentTimeMillis() > this.lastKeyTime + 1000L) {
      this.cycleIndex = 0;
      this.pendingKey = 0;
      this.lastKey = 0;
    }

    if (this.navigating)
    {
      // Stepping back clamps at row 0; a cursor above the window becomes firstVisible so
      // updateVisibleRange scrolls up from it. updateSelection then reloads inputBuffer from the
      // new row.
      if (key == 12288) {
        if (this.inputBuffer.length() > 0) {
          this.inputBuffer.delete(0, this.inputBuffer.length());
        }

        this.cursor -= 1;
        this.scrollPos = 0;
        if (this.cursor < 0) {
          this.cursor = 0;
        }
        if (this.cursor < this.firstVisible)
          this.firstVisible = this.cursor;
        else if (this.inputBuffer.length() > 0)
          this.inputBuffer.delete(0, this.inputBuffer.length());
        this.cycleIndex = 0;
        this.lastKey = 0;
        updateSelection();
        updateVisibleRange();
      }
      else if (key == 16384) {
        if (this.inputBuffer.length() > 0) {
          this.inputBuffer.delete(0, this.inputBuffer.length());
        }
        this.scrollPos = 0;
        this.cursor += 1;
        if (this.cursor > this.totalRows - 1) {
          this.cursor = (this.totalRows - 1);
        }
        // Mirrors the step back: clamps at the last row and makes a cursor below the window the
        // new lastVisible.
        if (this.cursor > this.lastVisible)
          this.lastVisible = this.cursor;
        else if (this.inputBuffer.length() > 0) {
          this.inputBuffer.delete(0, this.inputBuffer.length());
        }
        this.cycleIndex = 0;
        this.lastKey = 0;
        updateSelection();
        updateVisibleRange();
      }
      else if (key == 5)
      {
        // A group without a limits array counts as limit 0, so its rows are marked rather than
        // edited.
        int i = this.maxLengths[this.selGroup] != null ? this.maxLengths[this.selGroup][this.selRow] : 0;
        if (((this.groupTypes[this.selGroup] == 3) || (this.groupTypes[this.selGroup] == 6)) && (i != 0))
          this.navigating = false;
        else
          this.markedCursor = this.cursor;
      }
    }
    else if ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) {
      this.pendingKey = key;
      this.lastKeyTime = System.currentTimeMillis();

      // The digit keys index keyMap rows 0 to 9. Input is applied only to text rows with a
      // positive limit, and the row text is then replaced by the buffer, which recomputes its
      // height.
      int j = this.maxLengths[this.selGroup] != null ? this.maxLengths[this.selGroup][this.selRow] : 0;
      if (((getGroupType(this.selGroup) == 3) || (getGroupType(this.selGroup) == 6)) && (j > 0))
      {
        this.inputMode = this.rowModes[this.selGroup][this.selRow];
        applyKeyChar();
        setText(this.selGroup, this.selRow, getInputText());
      }
    }
    else if ((key == Canvas.KEY_STAR) || (key == Canvas.KEY_POUND)) {
      // '*' and '#' both delete the character before charPos.
      if (((this.groupTypes[this.selGroup] == 3) || (this.groupTypes[this.selGroup] == 6)) && (this.maxLengths[this.selGroup][this.selRow] > 0))
      {
        deleteChar();
        setText(this.selGroup, this.selRow, getInputText());
      }
    }
    else if (key == 5) {
      this.markedCursor = this.cursor;
      this.navigating = true;
    }
    else if (key == 4096) {
      // Caret moves stay between 0 and the row's text length.
      if (((this.groupTypes[this.selGroup] == 3) || (this.groupTypes[this.selGroup] == 6)) && (this.charPos > 0))
        this.charPos -= 1;
    }
    else if ((key == 8192) && (
      ((this.groupTypes[this.selGroup] == 3) || (this.groupTypes[this.selGroup] == 6)) && (this.charPos < this.texts[this.selGroup][this.selRow].length())))
    {
      this.charPos += 1;
    }

    // The thumb offset is cursor times viewHeight / totalRows in whole pixels: a view of 200 and
    // 25 rows put row 10 at 80.
    if (this.scrollable) {
      this.scrollUnit = (this.viewHeight / this.totalRows);
      this.scrollOffset = (this.scrollUnit * this.cursor);
      this.scrollUnit = 0;
    }
  }

  /**
   * Paints every group in order, each clipped to the band between MainScreen.rowBounds entries 3
   * and 14. paintY starts at top and paintRow at 0 so paintGroup can continue both from the
   * previous group.
   */
  public final void paint(Graphics g)
  {
    this.paintY = 0;
    this.paintRow = 0;
    this.paintY = this.top;

    for (int i = 0; i < this.groupCount; i++) {
      StringTable.setClip(0, MainScreen.rowBounds[3], MainCanvas.width, MainScreen.rowBounds[14] - MainScreen.rowBounds[3]);
      paintGroup(g, i);
      StringTable.resetClip();
    }
  }

  /**
   * Draws one group's visible rows from paintY down, then the scrollbar. The selected row gets
   * colorSelection and a highlight shape by type, others colorLine, and that colour stays set for
   * the row's content. Anchors follow Graphics: 6 is VCENTER|LEFT, 20 TOP|LEFT, 17 TOP|HCENTER and
   * 3 HCENTER|VCENTER.
   */
  private void paintGroup(Graphics g, int group)
  {
    int arrowWidth = MainScreen.downImage.getWidth();
    try {
      for (int j = 0; j < this.groupRows[group].length; j++) {
        StringTable.setFont(this.rowFonts[group][j]);

        // paintRow counts every row, drawn or not, so it matches the flat indices of firstVisible
        // and lastVisible.
        if (((this.scrollable) && (this.paintRow >= this.firstVisible) && (this.paintRow <= this.lastVisible)) || (!this.scrollable))
        {
          int height = this.rowHeights[group][j];
          int x = this.groupX[group];
          int type = this.groupTypes[group];
          int y = this.paintY;

          String shown = "";
          if ((this.selGroup == group) && (this.selRow == j))
          {
            g.setColor(MainScreen.colorSelection);
            switch (this.groupTypes[group]) {
            case 1:
              if (this.groupLabels[group][j].equals(""))
                g.fillRoundRect(x, y, this.images[j].getWidth() + 10, height, 20, 20);
              else {
                g.fillRoundRect(x, y, MainCanvas.width - (rightMargin + x + arrowWidth), height, 20, 20);
              }
              break;
            case 2:
              g.fillRoundRect(x, y, MainCanvas.width - (rightMargin + x + arrowWidth), height, 20, 20);
              break;
            case 3:
              if (MainScreen.sizeIndex == 0) {
                g.drawRoundRect(x + this.labelWidth, y, MainCanvas.width - (rightMargin + x + this.labelWidth + 5), height, 20, 20); break;
              }if (MainScreen.sizeIndex == 1) {
                g.drawRoundRect(x + this.labelWidth, y, MainCanvas.width - (rightMargin + x + this.labelWidth + 5), height + 1, 20, 20); break;
              }if (MainScreen.sizeIndex == 2)
                g.drawRoundRect(x + this.labelWidth, y, MainCanvas.width - (rightMargin + x + this.labelWidth + 5), height + 1, 20, 20); break;
            case 4:
              g.drawRoundRect(x, y, MainCanvas.width - (rightMargin + arrowWidth + x), height, 20, 20);
              break;
            case 5:
              if ((MainScreen.sizeIndex == 0) || (MainScreen.sizeIndex == 1)) {
                g.drawRect(x - (this.animations[j].getFrameWidth(0) >> 1) - 5, y, this.animations[j].getFrameWidth(0) + 10, this.animations[j].getFrameHeight(0) + 10);
              }
              else
              {
                g.drawRect(x - (this.animations[j].getFrameWidth(0) >> 1) - 2, y + 3, this.animations[j].getFrameWidth(0) + 4, this.animations[j].getFrameHeight(0) + 4);
              }
              break;
            case 9:
              g.drawRect((MainCanvas.width - this.images[j].getWidth() >> 1) - 3, y - 3, this.images[j].getWidth() + 5, this.images[j].getHeight() + 5); break;
            }
          }
          else
          {
            g.setColor(MainScreen.colorLine);
          }
          switch (type)
          {
          default:
            break;
          case 1:
            if ((MainScreen.sizeIndex == 0) || (MainScreen.sizeIndex == 1))
              g.drawImage(this.images[j], x + 5, y + (height >> 1), 6);
            else {
              g.drawImage(this.images[j], x + 2, y + (height >> 1), 6);
            }

            shown = "";

            // On the selected row the marquee steps one character every cursorBlinkDelay ms and
            // wraps past the label's length; a label too wide for the space between image and
            // arrow scrolls through scrollText, a fitting one is drawn whole.
            if ((this.selGroup == group) && (this.selRow == j)) {
              if (System.currentTimeMillis() > this.lastInputTime + this.cursorBlinkDelay) {
                if ((this.groupLabels[group][j] != null) && (this.scrollPos < this.groupLabels[group][j].length())) {
                  this.scrollPos += 1;
                } else {
                  this.scrollPos = 0;
                }
                this.lastInputTime = System.currentTimeMillis();
              }

              shown = StringTable.stringWidth(this.groupLabels[group][j]) <= MainCanvas.width - (rightMargin + x + 5 + this.iconGap + arrowWidth + this.images[j].getWidth()) ? this.groupLabels[group][j] : scrollText(this.groupLabels[group][j] + " ", this.scrollPos, MainCanvas.width - (rightMargin + x + 5 + this.iconGap + arrowWidth + this.images[j].getWidth()));

              StringTable.drawText(g, x + 5 + this.images[j].getWidth() + this.iconGap, y + (height >> 1), 6, shown);
            }
            else
            {
              // Unselected labels that overflow are cut by fitLength to leave room for "..." and
              // the dots are appended; an empty label draws nothing.
              shown = !this.groupLabels[group][j].equals("") ? StringTable.stringWidth(this.groupLabels[group][j]) <= MainCanvas.width - (rightMargin + x + 5 + this.iconGap + arrowWidth + this.images[j].getWidth()) ? this.groupLabels[group][j] : this.groupLabels[group][j].substring(0, fitLength(this.groupLabels[group][j], MainCanvas.width - (rightMargin + x + 5 + this.iconGap + arrowWidth + this.images[j].getWidth() + StringTable.stringWidth("...")))) + "..." : "";

              StringTable.drawText(g, x + 5 + this.images[j].getWidth() + this.iconGap, y + (height >> 1), 6, shown);
            }
            break;
          case 2:
            // The text column starts after the frame width of the group's last value, the same for
            // every row, so labels line up.
            int iconWidth = MainScreen.iconSet.getFrameWidth(this.groupValues[group][(this.groupValues[group].length - 1)]);

            if ((MainScreen.sizeIndex == 0) || (MainScreen.sizeIndex == 1))
              MainScreen.iconSet.draw(g, this.groupValues[group][j], x + 5, y + (height >> 1), 6, 0);
            else {
              MainScreen.iconSet.draw(g, this.groupValues[group][j], x + 2, y + (height >> 1), 6, 0);
            }

            shown = "";

            if ((this.selGroup == group) && (this.selRow == j)) {
              if (System.currentTimeMillis() > this.lastInputTime + this.cursorBlinkDelay) {
                if ((this.groupLabels[group][j] != null) && (this.scrollPos < this.groupLabels[group][j].length())) {
                  this.scrollPos += 1;
                } else {
                  this.scrollPos = 0;
                }
                this.lastInputTime = System.currentTimeMillis();
              }

              // A row without an icon (-1) always goes through scrollText, even when its label
              // fits.
              shown = (this.groupValues[group][j] == -1) || (StringTable.stringWidth(this.groupLabels[group][j]) > MainCanvas.width - (rightMargin + x + 5 + this.iconGap + arrowWidth + iconWidth)) ? scrollText(this.groupLabels[group][j] + " ", this.scrollPos, MainCanvas.width - (rightMargin + x + 5 + this.iconGap + arrowWidth + iconWidth)) : this.groupLabels[group][j];

              StringTable.drawText(g, x + 5 + iconWidth + this.iconGap, y + (height >> 1), 6, shown);
            }
            else if ((this.selRow != 0) || ((this.selRow == 0) && (this.groupValues[group][0] != -1)))
            {
              // Unselected labels are drawn except while selRow is 0 and this group's first value
              // is -1.
              shown = StringTable.stringWidth(this.groupLabels[group][j]) <= MainCanvas.width - (rightMargin + x + 5 + this.iconGap + iconWidth + arrowWidth) ? this.groupLabels[group][j] : this.groupLabels[group][j].substring(0, fitLength(this.groupLabels[group][j], MainCanvas.width - (rightMargin + x + 5 + this.iconGap + iconWidth + arrowWidth + StringTable.stringWidth("...")))) + "...";

              StringTable.drawText(g, x + 5 + iconWidth + this.iconGap, y + (height >> 1), 6, shown);
            }
            break;
          case 3:
            StringTable.drawText(g, x, y, 20, this.groupLabels[group][j]);
            // Inline text that fits is drawn whole; longer text scrolls on the selected row and is
            // cut with "..." elsewhere, and the marquee clock advances for any overflowing row.
            if (StringTable.stringWidth(this.texts[group][j]) <= MainCanvas.width - (x + this.labelWidth + 5 + rightMargin + arrowWidth))
            {
              StringTable.drawText(g, x + this.labelWidth + 5, y, 20, this.texts[group][j]);
            }
            else {
              if (System.currentTimeMillis() > this.lastInputTime + this.cursorBlinkDelay) {
                if ((this.texts[group][j] != null) && (this.scrollPos < this.texts[group][j].length())) {
                  this.scrollPos += 1;
                } else {
                  this.scrollPos = 0;
                }
                this.lastInputTime = System.currentTimeMillis();
              }

              shown = (this.selGroup == group) && (this.selRow == j) ? scrollText(this.texts[group][j] + " ", this.scrollPos, MainCanvas.width - (x + this.labelWidth + 5 + rightMargin + arrowWidth)) : this.texts[group][j].substring(0, fitLength(this.texts[group][j], MainCanvas.width - (x + this.labelWidth + 5 + rightMargin + arrowWidth + StringTable.stringWidth("...")))) + "...";

              StringTable.drawText(g, x + this.labelWidth + 5, y, 20, shown);
            }

            if ((this.selGroup == group) && (this.selRow == j) && (!this.navigating))
              drawCursor(g, this.texts[group][j], x + this.labelWidth + 5, y, this.fieldWidth, this.charPos); break;
          case 6:
            // Type 6 draws the label, a box of fieldWidth below it, then the text wrapped inside;
            // presets 0 and 1 use 4 pixels of padding and preset 2 uses 1, matching
            // computeRowHeights.
            StringBuffer masked = new StringBuffer(this.texts[group][j]);

            if ((MainScreen.sizeIndex == 0) || (MainScreen.sizeIndex == 1))
            {
              StringTable.drawText(g, x, y + (StringTable.fontHeight() >> 1) + 2, 6, this.groupLabels[group][j]);
              g.drawRect(x - 2, y + StringTable.fontHeight() + 4, this.fieldWidth, height - StringTable.fontHeight() - 4);

              if (this.rowModes[group][j] == TYPE_PASSWORD) {
                // while editing, the last typed character stays visible
                if ((this.navigating) || ((!this.navigating) && ((this.selGroup != group) || (this.selRow != j)))) {
                  for (int c = 0; c < masked.toString().length(); c++) {
                    masked.setCharAt(c, '*');
                  }
                }
                else for (int c = 0; c < masked.toString().length() - 1; c++) {
                    masked.setCharAt(c, '*');
                  }
                StringTable.drawText(g, x, y + StringTable.fontHeight() + 4 + 2, 20, StringTable.wrapText(masked.toString(), this.fieldWidth));
              }
              else {
                StringTable.drawText(g, x, y + StringTable.fontHeight() + 4 + 2, 20, StringTable.wrapText(this.texts[group][j], this.fieldWidth));
              }

              if ((this.selGroup == group) && (this.selRow == j) && (!this.navigating)) {
                drawCursor(g, this.texts[group][j], x, y + StringTable.fontHeight() + 4 + 2, this.fieldWidth, this.charPos);
              }
            }
            else if (MainScreen.sizeIndex == 2) {
              StringTable.drawText(g, x, y + (StringTable.fontHeight() >> 1), 6, this.groupLabels[group][j]);
              g.drawRect(x - 2, y + StringTable.fontHeight() + 1, this.fieldWidth, height - StringTable.fontHeight() - 1);

              if (this.rowModes[group][j] == TYPE_PASSWORD) {
                if ((this.navigating) || ((!this.navigating) && ((this.selGroup != group) || (this.selRow != j)))) {
                  for (int c = 0; c < masked.toString().length(); c++) {
                    masked.setCharAt(c, '*');
                  }
                }
                else for (int c = 0; c < masked.toString().length() - 1; c++) {
                    masked.setCharAt(c, '*');
                  }
                StringTable.drawText(g, x, y + StringTable.fontHeight() + 1, 20, StringTable.wrapText(masked.toString(), this.fieldWidth));
              }
              else {
                StringTable.drawText(g, x, y + StringTable.fontHeight() + 1, 20, StringTable.wrapText(this.texts[group][j], this.fieldWidth));
              }

              if ((this.selGroup == group) && (this.selRow == j) && (!this.navigating)) {
                drawCursor(g, this.texts[group][j], x, y + StringTable.fontHeight() + 1, this.fieldWidth, this.charPos);
              }
            }
            break;
          case 9:
            g.drawImage(this.images[j], MainCanvas.width - this.images[j].getWidth() >> 1, y, 20);
            break;
          case 5:
            // Every drawn row steps its frame once frameDelay has passed, and the clock restarts
            // only at the group's last row, so earlier rows see the same elapsed time in that
            // paint.
            if (System.currentTimeMillis() > this.lastFrameTime + this.frameDelay) {
              this.frameIndex[j] += 1;

              if (this.frameIndex[j] >= this.animations[j].frameCount) {
                this.frameIndex[j] = 0;
              }
              if (j == this.groupRows[group].length - 1) {
                this.lastFrameTime = System.currentTimeMillis();
              }
            }
            // Anchor 17 centres the sprite on x with its top 5 pixels below the row.
            this.animations[j].draw(g, this.frameIndex[j], x, y + 5, 17, 0);
            break;
          case 8:
            if (MainScreen.sizeIndex == 0)
            {
              // The banner spans x to width - x, which with the x from addWrappedGroup is the
              // widest label plus padding, and the text is centred on it.
              g.fillRect(x, y, MainCanvas.width - (x << 1), StringTable.fontHeight() + 12);

              StringTable.drawText(g, MainCanvas.centerX, y + (StringTable.fontHeight() >> 1) + 6, 3, this.groupLabels[group][j]);
            }
            else if (MainScreen.sizeIndex == 1)
            {
              g.fillRect(x, y, MainCanvas.width - (x << 1), StringTable.fontHeight() + 6);

              StringTable.drawText(g, MainCanvas.centerX, y + (StringTable.fontHeight() >> 1) + 3, 3, this.groupLabels[group][j]);
            }
            else if (MainScreen.sizeIndex == 2)
            {
              g.fillRect(x, y, MainCanvas.width - (x << 1), StringTable.fontHeight() + 4);

              StringTable.drawText(g, MainCanvas.centerX, y + (StringTable.fontHeight() >> 1) + 2, 3, this.groupLabels[group][j]);
            }
            break;
          case 4:
            if ((this.selGroup == group) && (this.selRow == j))
            {
              if (System.currentTimeMillis() > this.lastInputTime + this.cursorBlinkDelay) {
                if ((this.groupLabels[group][j] != null) && (this.scrollPos < this.groupLabels[group][j].length())) {
                  this.scrollPos += 1;
                } else {
                  this.scrollPos = 0;
                }
                this.lastInputTime = System.currentTimeMillis();
              }

              shown = StringTable.stringWidth(this.groupLabels[group][j]) <= MainCanvas.width - (x + 5 + rightMargin + arrowWidth) ? this.groupLabels[group][j] : scrollText(this.groupLabels[group][j] + " ", this.scrollPos, MainCanvas.width - (x + 5 + rightMargin + arrowWidth));

              StringTable.drawText(g, x + 5, y, 20, shown);
            } else {
              shown = StringTable.stringWidth(this.groupLabels[group][j]) <= MainCanvas.width - (x + 5 + rightMargin + arrowWidth) ? this.groupLabels[group][j] : this.groupLabels[group][j].substring(0, fitLength(this.groupLabels[group][j], MainCanvas.width - (x + 5 + rightMargin + arrowWidth + StringTable.stringWidth("...")))) + "...";

              StringTable.drawText(g, x + 5, y, 20, shown);
            }
            break;
          }

          // Only drawn rows advance paintY, so the first visible row starts at top.
          this.paintY += height;
          this.paintY += this.rowSpacing[group];
        }

        this.paintRow += 1;
      }
    }
    catch (Exception e)
    {
      System.out.println("1080 optinolist- error en el paint" + e.toString());
    }

    // Presets 0 and 1 draw a track and a thumb placed scrollOffset below top with thumbHeight; all
    // presets draw the two arrow images at the right edge, anchored TOP|RIGHT (24) at top and
    // BOTTOM|RIGHT (40) at bottom.
    if (this.scrollable) {
      if ((MainScreen.sizeIndex == 0) || (MainScreen.sizeIndex == 1)) {
        int offset = this.scrollOffset;
        g.setColor(MainScreen.colorHighlight);
        g.fillRect(MainCanvas.width - rightMargin, this.top + 1, rightMargin - 1, this.viewHeight - 2);

        g.setColor(MainScreen.colorLoading);
        g.fillRect(MainCanvas.width - 2 - (MainScreen.upImage.getWidth() >> 1) - (rightMargin >> 1), this.top, rightMargin, this.viewHeight);

        g.setColor(MainScreen.colorScrollThumb);
        g.fillRect(MainCanvas.width - 2 - (MainScreen.upImage.getWidth() >> 1) - rightMargin, this.top + offset, rightMargin << 1, this.thumbHeight);
      }

      g.drawImage(MainScreen.upImage, MainCanvas.width - 2, this.top, 24);
      g.drawImage(MainScreen.downImage, MainCanvas.width - 2, this.bottom, 40);
      // While scrollable, the gap before the next group is added only when that group's first flat
      // row lies after firstVisible and no later than lastVisible; without scrolling it is added
      // between any two groups.
      if ((this.paintRow > this.firstVisible) && (this.paintRow <= this.lastVisible))
        this.paintY += this.groupGap[(group + 1)]; 
    }
    else if (group < this.groupCount - 1) {
      this.paintY += this.groupGap[(group + 1)];
    }
  }

  // Stores the settings of the group just counted in groupCount
  private void addGroup(int type, int count, int spacing, int x, int gap, String[] labels, String[] fonts)
  {
    this.groupX[(this.groupCount - 1)] = x;
    this.groupGap[(this.groupCount - 1)] = gap;
    this.rowSpacing[(this.groupCount - 1)] = spacing;
    this.groupTypes[(this.groupCount - 1)] = type;
    this.groupLabels[(this.groupCount - 1)] = labels;

    this.rowHeights[(this.groupCount - 1)] = new int[labels.length];
    this.rowFonts[(this.groupCount - 1)] = fonts;

    this.groupRows[(this.groupCount - 1)] = new int[count];
  }

  /**
   * Height of a group: its leading gap, each row's height plus spacing, and one pixel per row. Gap
   * 4 with two rows of 12 and spacing 2 gives 4 + 14 + 14 + 2 = 34.
   */
  private int groupHeight(int group)
  {
    int i = 0;
    i += this.groupGap[group];

    for (int j = 0; j < this.groupRows[group].length; j++)
    {
      i += this.rowHeights[group][j];
      i += this.rowSpacing[group];
    }
    i += this.groupRows[group].length;
    return i;
  }

  // Number of leading characters of text that fit into the given width
  private static int fitLength(String text, int width) {
    StringBuffer buffer = new StringBuffer(text);
    try {
      // Drops characters from the end until the rest fits; when nothing fits the result is 0.
      while (StringTable.stringWidth(buffer.toString()) > width) {
        buffer.deleteCharAt(buffer.length() - 1);
      }

    }
    catch (Exception e)
    {
    }
    return buffer.length();
  }

  // Rotates text by the given offset for a marquee effect and cuts it to the given width
  private static String scrollText(String text, int offset, int width) {
    // For an offset o above 1 the first o - 1 characters move to the end: "abcd " with offset 3
    // becomes "cd ab". Offsets 0 and 1 leave the text unrotated. Characters are then dropped from
    // the end until it fits width.
    StringBuffer buffer = new StringBuffer(text);
    String head = "";
    try {
      if (offset > 0) {
        head = buffer.toString().substring(0, offset - 1);
        buffer.delete(0, offset - 1);
      }
      buffer.append(head);

      while (StringTable.stringWidth(buffer.toString()) > width)
        buffer.deleteCharAt(buffer.length() - 1);
    }
    catch (Exception e) {
    }
    return buffer.toString();
  }

  /**
   * Turns pendingKey into an edit of inputBuffer at charPos for rows with a positive limit. A key
   * differing from lastKey inserts a new character when the buffer is below the limit: the digit
   * itself in MODE_DIGIT, otherwise the first entry of its keyMap row. A new key on a full buffer
   * changes nothing.
   */
  private void applyKeyChar() {
    int i = this.maxLengths[this.selGroup] != null ? this.maxLengths[this.selGroup][this.selRow] : 0;

    if ((i > 0) && (this.pendingKey != 0) && (this.pendingKey != this.lastKey) && (this.pendingKey != Canvas.KEY_STAR) && (this.pendingKey != Canvas.KEY_POUND))
    {
      if (inputBuffer.length() < i)
      {
        if (this.inputMode == MODE_DIGIT) {
          this.inputBuffer.insert(this.charPos, this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)][(this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)].length - 1)]);
          this.lastKey = this.pendingKey;
          this.pendingKey = 0;
        }
        else {
          // A new letter key starts its cycle from the first entry.
          cycleIndex = 0;
          this.inputBuffer.insert(this.charPos, this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)][this.cycleIndex]);
          this.lastKey = this.pendingKey;
          this.pendingKey = 0;
        }
        this.charPos += 1;
        return;
      }
    }
    // same key again: cycle the character just typed; in MODE_DIGIT it is one more digit
    if ((i > 0) && (this.pendingKey != 0) && (this.pendingKey == this.lastKey)) {
      if (this.inputMode == MODE_DIGIT) {
        if (inputBuffer.length() < i) {
          this.inputBuffer.insert(this.charPos, this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)][(this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)].length - 1)]);
          this.charPos += 1;
        }
      }
      else {
        // cycleIndex wraps at the row length. Key 2 (row "a","b","c","2") gives a, b, c, 2, then
        // a again on repeated presses within a second.
        cycleIndex += 1;
        if (this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)].length == cycleIndex) {
          cycleIndex = 0;
        }
        // The cycled character replaces the one before charPos: inserting at charPos and deleting
        // at charPos - 1 keeps the length, so the limit is not checked. On an empty buffer it is
        // only inserted.
        if (inputBuffer.length() > 0) {
          this.inputBuffer.insert(this.charPos, this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)][this.cycleIndex]);
          this.inputBuffer.deleteCharAt(this.charPos - 1);
        } else {
          this.inputBuffer.insert(this.charPos, this.keyMap[(this.pendingKey - Canvas.KEY_NUM0)][this.cycleIndex]);
        }
      }
      this.lastKey = this.pendingKey;
      this.pendingKey = 0;
    }
  }

  private String getInputText()
  {
    return this.inputBuffer.toString();
  }

  /**
   * Removes the character before the caret and moves the caret back; does nothing at position 0,
   * on an empty buffer or on a row without a positive limit.
   */
  private void deleteChar()
  {
    int i = this.maxLengths[this.selGroup] != null ? this.maxLengths[this.selGroup][this.selRow] : 0;

    if ((i > 0) && (this.inputBuffer.length() > 0) && (this.charPos > 0)) {
      this.inputBuffer.deleteCharAt(this.charPos - 1);
      this.charPos -= 1;
    }
  }
}
