/*
 * Part of the social network server's stand-in: the pictures it draws or scales itself (banner
 * sprites in the app's Sprite format, the default profile photo, thumbnails of stored items).
 */
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {

    static final int BANNERS = 3;
    static final String[] BANNER_TEXTS = {"Share your photos", "Find your friends", "Say hello"};
    private static final Color[] BANNER_COLORS = {new Color(0x3A6EA5), new Color(0x4F9A5A), new Color(0xB5643A)};
    private static final String[] KINDS = {"", "", "Video", "Audio", "Photo", "File"};

    private Images() {
    }

    /** A Sprite stream of format 4: two PNG frames, the second with the colours turned round. */
    static byte[] bannerSprite(int id, int sizeIndex) throws IOException {
        int width = sizeIndex == 0 ? 200 : sizeIndex == 1 ? 160 : 120;
        int height = width / 4;
        byte[][] frames = new byte[2][];
        for (int f = 0; f < 2; f++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = begin(image);
            Color main = BANNER_COLORS[(id - 1) % BANNER_COLORS.length];
            g.setColor(f == 0 ? main : Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.setColor(f == 0 ? Color.WHITE : main);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 3));
            centre(g, BANNER_TEXTS[id - 1], width, height);
            g.dispose();
            frames[f] = png(image);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(4);
        out.writeShort(frames.length);
        for (byte[] frame : frames) out.writeShort(frame.length);
        for (byte[] frame : frames) out.write(frame);
        return bytes.toByteArray();
    }

    /** The picture of a new account: a head and shoulders. */
    static byte[] defaultPhoto(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(fit(width), fit(height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = begin(image);
        int w = image.getWidth(), h = image.getHeight(), s = Math.min(w, h);
        g.setColor(new Color(0xDDE6EE));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x7F93A8));
        g.fillOval(w / 2 - s / 6, h / 2 - s / 3, s / 3, s / 3);
        g.fillOval(w / 2 - s / 3, h / 2 + s / 20, 2 * s / 3, s / 2);
        g.dispose();
        return png(image);
    }

    /** A stored photo scaled to fit width x height; other kinds get a card with their kind. */
    static byte[] thumbnail(SocialServer.Item item, int width, int height) throws IOException {
        BufferedImage source = null;
        if (item.kind == 4 && item.data != null) {
            try {
                source = ImageIO.read(new ByteArrayInputStream(item.data));
            } catch (IOException e) {
                source = null;
            }
        }
        if (source == null) {
            BufferedImage card = new BufferedImage(fit(width), fit(height), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = begin(card);
            g.setColor(new Color(0xE8EEF4));
            g.fillRect(0, 0, card.getWidth(), card.getHeight());
            g.setColor(new Color(0x3A5A7A));
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, card.getHeight() / 5)));
            centre(g, item.kind < KINDS.length ? KINDS[item.kind] : "?", card.getWidth(), card.getHeight());
            g.dispose();
            return png(card);
        }
        double scale = Math.min(1.0, Math.min((double) fit(width) / source.getWidth(), (double) fit(height) / source.getHeight()));
        int w = Math.max(1, (int) (source.getWidth() * scale)), h = Math.max(1, (int) (source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = begin(scaled);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        return png(scaled);
    }

    private static int fit(int size) {
        return Math.max(8, Math.min(size, 640));
    }

    private static Graphics2D begin(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return g;
    }

    private static void centre(Graphics2D g, String text, int width, int height) {
        int x = (width - g.getFontMetrics().stringWidth(text)) / 2;
        int y = (height + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
        g.drawString(text, x, y);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
