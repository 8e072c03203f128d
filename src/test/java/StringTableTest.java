/*
 * Checks StringTable's text helpers on a headless emulated phone. A one-time setup starts the
 * emulator and picks a font, and the tests then cover cell lookup, word wrapping around '~' line
 * marks, line splitting and height, one-line fitting, and anchored drawing with a stored clip. The
 * drawing tests render into an off-screen image through drawn, which returns the bounding box of
 * the non-white pixels, so placement is checked within a few pixels of slack. All tests share
 * StringTable's static strings, font and clip, so the clip test resets the clip before it asserts
 * and later tests draw unclipped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text rules that every screen's layout rests on. */
public class StringTableTest {

    /** Fonts and images need the emulator's device; this MIDlet leaves StringTable alone. */
    public static class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void startThePhone() {
        // Starts MicroEmulator without a window, with record stores kept in memory; this has to
        // come before setFont, because fonts and images need the emulator's device.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                Idle.class.getName()});
        StringTable.setFont("fonts40small");
    }

    @Test
    public void missingCellsReadAsEmptyText() {
        StringTable.setStrings(new String[][] {{"a", null}, {"b"}});
        assertEquals("a", StringTable.get(0, 0));
        // A null cell, a column past a row's end, a row past the table and a negative row all read
        // as the empty string, with no null and no exception.
        assertEquals("", StringTable.get(0, 1));
        assertEquals("", StringTable.get(1, 5));
        assertEquals("", StringTable.get(14, 3));
        assertEquals("", StringTable.get(-1, 0));
    }

    @Test
    public void wrappingKeepsWordsWholeAndEveryLineWithinTheWidth() {
        String text = "the quick brown fox jumps over the lazy dog";
        // This width holds exactly the first three words, so the first line must be "the quick
        // brown" and "fox" has to move down.
        int width = StringTable.stringWidth("the quick brown");
        String[] lines = StringTable.splitLines(StringTable.wrapText(text, width));
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], StringTable.stringWidth(lines[i]) <= width);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Rejoining the lines with single spaces gives back the text, which shows that wrapping
        // only turns spaces into line breaks and drops no word.
        assertEquals(text, joined.toString());
        assertEquals("the quick brown", lines[0]);
    }

    @Test
    public void aWordWiderThanTheLineIsBrokenAndOwnLineMarksStay() {
        int width = StringTable.stringWidth("abcd");
        // The '~' keeps "ab" on its own line; the ten-letter word is wider than "abcd", so it has
        // to be cut into pieces that each fit and rejoin to the whole word.
        String[] lines = StringTable.splitLines(StringTable.wrapText("ab~abcdefghij", width));
        assertEquals("ab", lines[0]);
        StringBuffer word = new StringBuffer();
        for (int i = 1; i < lines.length; i++) {
            assertTrue(StringTable.stringWidth(lines[i]) <= width);
            word.append(lines[i]);
        }
        assertEquals("abcdefghij", word.toString());
        assertTrue(lines.length >= 4);
    }

    @Test
    public void lineMarksSplitAndMeasure() {
        assertArrayEquals(new String[] {""}, StringTable.splitLines(""));
        assertArrayEquals(new String[] {"a", "", "b"}, StringTable.splitLines("a~~b"));
        int line = StringTable.getLineHeight();
        assertEquals(StringTable.fontHeight(), StringTable.textHeight("one line"));
        // With L = getLineHeight(), n lines measure n * L minus one gap, so "a~b~c" is 3L -
        // lineGap(); a single line comes out at the plain font height, which fits L being the font
        // height plus the gap.
        assertEquals(3 * line - StringTable.lineGap(), StringTable.textHeight("a~b~c"));
    }

    @Test
    public void fittingCutsToOneLineOfTheWidth() {
        int width = StringTable.stringWidth("abc");
        assertEquals("abc", StringTable.fitText("abcdefgh", width));
        // fitText keeps only the first line and then cuts it to the width: "abcdefgh" becomes
        // "abc", and "ab~cdef" stops at the mark as "ab".
        assertEquals("ab", StringTable.fitText("ab~cdef", width));
    }

    @Test
    public void anchorsPlaceTheWholeBlockAndTheCallersColourStays() {
        String text = "WW~WWWW";
        int height = StringTable.textHeight(text);
        int wide = StringTable.stringWidth("WWWW");

        int[] box = drawn(100, 60, Graphics.BOTTOM | Graphics.HCENTER, text);
        // BOTTOM puts the lowest drawn pixel at most 4 rows above y, which leaves room for the
        // font's descent; HCENTER keeps the middle of the box within 2 pixels of x.
        assertTrue(box[3] <= 60 && box[3] >= 60 - 4);
        assertTrue(box[1] >= 60 - height - 1);
        assertTrue(Math.abs((box[0] + box[2]) / 2 - 100) <= 2);

        box = drawn(10, 60, Graphics.VCENTER | Graphics.LEFT, text);
        assertTrue(box[0] >= 8 && box[0] <= 12);
        assertTrue(box[1] >= 60 - height / 2 - 1 && box[3] <= 60 + height / 2 + 1);

        box = drawn(190, 110, Graphics.BOTTOM | Graphics.RIGHT, text);
        assertTrue(box[2] <= 190 && box[2] >= 190 - 3);
        assertTrue(box[0] >= 190 - wide - 1);

        box = drawn(100, 5, Graphics.HCENTER, text);
        assertTrue("no vertical anchor is top", box[1] >= 5 && box[1] <= 8);
    }

    @Test
    public void theStoredClipLimitsTextUntilReset() {
        StringTable.setClip(0, 0, 200, 20);
        // Four lines drawn from row 10 reach past row 20, as the second draw shows, so only the
        // stored clip can keep the bottom of the first box under 20.
        int[] box = drawn(10, 10, Graphics.TOP | Graphics.LEFT, "W~W~W~W");
        StringTable.resetClip();
        assertTrue(box[3] < 20);
        box = drawn(10, 10, Graphics.TOP | Graphics.LEFT, "W~W~W~W");
        assertTrue(box[3] > 20);
    }

    /** Draws on white and gives the left, top, right and bottom of what was drawn. */
    private static int[] drawn(int x, int y, int anchor, String text) {
        Image image = Image.createImage(200, 120);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 200, 120);
        g.setColor(0xFF0000);
        StringTable.drawText(g, x, y, anchor, text);
        // drawText must leave the caller's colour in place, and every call through this helper
        // checks that.
        assertEquals(0xFF0000, g.getColor());
        int[] rgb = new int[200 * 120];
        image.getRGB(rgb, 0, 200, 0, 0, 200, 120);
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            // Any pixel that is not pure white counts, whatever its alpha, so antialiased edges
            // widen the box; index i is column i % 200 and row i / 200.
            if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
                box[0] = Math.min(box[0], i % 200);
                box[1] = Math.min(box[1], i / 200);
                box[2] = Math.max(box[2], i % 200);
                box[3] = Math.max(box[3], i / 200);
            }
        }
        // box[2] stays at -1 only when no pixel changed.
        assertTrue("nothing drawn", box[2] >= 0);
        return box;
    }
}
