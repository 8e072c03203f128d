import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts of the current language by (row, column), and the fonts they are measured and drawn in.
 * '~' marks a line break in a text; the multi-line methods all work on such texts. The font names
 * bigS80, bigS60, fonts40big and fonts40small pick MIDP system fonts.
 */
public final class StringTable {

    /** Text is drawn in this colour whatever the caller set; the caller's colour is restored. */
    private static final int TEXT_COLOR = 0x102030;
    private static final int LINE_GAP = 1;

    private static String[][] strings;
    private static Font font = Font.getDefaultFont();
    private static boolean clipped;
    private static int clipX, clipY, clipWidth, clipHeight;

    public static void setStrings(String[][] table) {
        strings = table;
    }

    /** A cell outside the table, or empty, gives "". */
    public static String get(int row, int col) {
        if (strings == null || row < 0 || row >= strings.length || col < 0
                || col >= strings[row].length || strings[row][col] == null) {
            return "";
        }
        return strings[row][col];
    }

    /** An unknown name keeps the current font. */
    public static void setFont(String name) {
        if ("bigS80".equals(name)) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else if ("bigS60".equals(name)) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        } else if ("fonts40big".equals(name)) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else if ("fonts40small".equals(name)) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    public static int fontHeight() {
        return font.getHeight();
    }

    /** Space between two lines of a multi-line text. */
    public static int lineGap() {
        return LINE_GAP;
    }

    /** Distance from one line of a multi-line text to the next. */
    public static int getLineHeight() {
        return fontHeight() + lineGap();
    }

    public static int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /** Height of a multi-line text: its lines and the gaps between them. */
    public static int textHeight(String text) {
        return splitLines(text).length * getLineHeight() - lineGap();
    }

    /** The lines of a text; "" gives one empty line. */
    public static String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        int mark;
        while ((mark = text.indexOf('~', start)) != -1) {
            lines.addElement(text.substring(start, mark));
            start = mark + 1;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Breaks the text at spaces so that no line is wider than width, with '~' between lines. A
     * word wider than width is broken where it no longer fits. The text's own '~' are kept.
     */
    public static String wrapText(String text, int width) {
        StringBuffer out = new StringBuffer();
        String[] paragraphs = splitLines(text);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                out.append('~');
            }
            String line = "";
            String rest = paragraphs[p];
            while (rest.length() > 0) {
                int space = rest.indexOf(' ');
                String word = space == -1 ? rest : rest.substring(0, space);
                rest = space == -1 ? "" : rest.substring(space + 1);
                String joined = line.length() == 0 ? word : line + " " + word;
                if (stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) {
                    out.append(line).append('~');
                }
                // The word alone is too wide: its longest fitting heads become lines of their own.
                while (stringWidth(word) > width && word.length() > 1) {
                    int n = fitLength(word, width);
                    out.append(word.substring(0, n)).append('~');
                    word = word.substring(n);
                }
                line = word;
            }
            out.append(line);
        }
        return out.toString();
    }

    /** The first line of the text, cut to the characters that fit in width. */
    public static String fitText(String text, int width) {
        String line = splitLines(text)[0];
        return line.substring(0, fitLength(line, width));
    }

    /** How many leading characters fit in width; at least one of a non-empty text. */
    private static int fitLength(String text, int width) {
        int n = text.length();
        while (n > 1 && stringWidth(text.substring(0, n)) > width) {
            n--;
        }
        return n;
    }

    /** While set, text is drawn only inside this rectangle. */
    public static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        clipped = true;
    }

    public static void resetClip() {
        clipped = false;
    }

    /**
     * Draws a multi-line text line by line. The anchor places the whole block: TOP, VCENTER or
     * BOTTOM (TOP when none is given), and LEFT, HCENTER or RIGHT for each line.
     */
    public static void drawText(Graphics g, int x, int y, int anchor, String text) {
        String[] lines = splitLines(text);
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - textHeight(text) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - textHeight(text);
        }
        int color = g.getColor();
        Font callerFont = g.getFont();
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clipped) {
            g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
        g.setColor(TEXT_COLOR);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - stringWidth(lines[i]) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - stringWidth(lines[i]);
            }
            g.drawString(lines[i], left, top + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(callerFont);
        g.setColor(color);
        g.setClip(cx, cy, cw, ch);
    }
}
