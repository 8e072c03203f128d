/*
 * Loads images in one of four layouts and draws a chosen frame at an anchored position with an
 * optional transform. Layout 1 stores one palette byte per pixel, layouts 2 and 3 store 4-bit or
 * 2-bit indices into a small per-sprite palette, and layout 4 holds decoded Image objects, also
 * used for plain image files. Indexed layouts become ARGB 4444 shorts drawn with
 * DirectGraphics.drawPixels; packed layouts are expanded at draw time into one static buffer
 * shared by every Sprite.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	private static final short[] palette;
	/**
	 * Grown to the largest packed frame any Sprite has loaded and never shrunk; draw uses only its
	 * first width*height entries.
	 */
	private static short[] buffer;
	private int format;
	public int frameCount;

	private Image[] images = null;
	private short[][] pixels = null;
	private byte[][] packedPixels = null;

	private short[] widths = null;
	private short[] heights = null;

	private short[] colors = null;
	private short[] localPalette = null;

	static {
		// 3-3-2 RGB indices mapped to ARGB 4444; index (6, 0, 0) is the transparent color
		palette = new short[256];
		// Entries run red-major, so a byte v selects red v>>5, green (v>>2)&7 and blue v&3, and
		// the transparent entry is 192. Each channel is scaled to 0..15; for example red 3 gives
		// 3*15/7 = 6.
		int index = 0;
		for (int red = 0; red < 8; ++red) {
			for (int green = 0; green < 8; ++green) {
				for (int blue = 0; blue < 4; ++blue) {
					palette[index++] = (short) ((red == 6 && green == 0 && blue == 0) ? 0
							: (0xF000 | (red * 15 / 7 << 8) | (green * 15 / 7 << 4) | (blue * 15 / 3)));
				}
			}
		}
	}

	private static void ensureBuffer(int size) {
		if (buffer == null || size > buffer.length) {
			buffer = new short[size];
		}
	}

	public Sprite(String fileName) throws Exception {
		this(fileName, 0);
	}

	private Sprite(String fileName, int flags) throws Exception {
		this(fileName, (boolean[]) null);
	}

	/**
	 * Names ending in .lmb are read as the packed layout, and any other name is loaded as a single
	 * image frame. A null partialLoad loads every frame, which is what the public constructors
	 * pass.
	 */
	private Sprite(String fileName, boolean[] partialLoad) throws Exception {
		if (fileName.endsWith(".lmb")) {
			DataInputStream stream = ResourceUtil.openDataStream(fileName);
			readFrames(stream, partialLoad);
			stream.close();
			return;
		}
		format = 4;
		frameCount = 1;
		images = new Image[] { Image.createImage("/" + fileName) };
		widths = new short[] { (short) images[0].getWidth() };
		heights = new short[] { (short) images[0].getHeight() };

	}

	public Sprite(DataInputStream stream) throws Exception {
		this(stream, 0);
	}

	private Sprite(DataInputStream stream, int flags) throws Exception {
		this(stream, (boolean[]) null);
	}

	private Sprite(DataInputStream stream, boolean[] partialLoad) throws Exception {
		readFrames(stream, partialLoad);
	}

	/**
	 * A false partialLoad entry skips that frame's bytes and leaves its data null, so such a frame
	 * must not be drawn.
	 */
	private void readFrames(DataInputStream stream, boolean[] partialLoad) throws Exception {
		format = stream.readByte();
		frameCount = stream.readShort();
		widths = new short[frameCount];
		heights = new short[frameCount];
		switch (format) {
		case 1: {
			for (int i = 0; i < frameCount; ++i) {
				widths[i] = stream.readShort();
				heights[i] = stream.readShort();
			}
			pixels = new short[frameCount][];
			for (int i = 0; i < frameCount; ++i) {
				int size = widths[i] * heights[i];
				if (partialLoad != null && !partialLoad[i]) {
					skipBytes(stream, size);
				} else {
					pixels[i] = new short[size];
					for (int k = 0; k < size; ++k) {
						pixels[i][k] = palette[stream.readByte() & 0xFF];
					}
				}
			}
			break;
		}
		case 2:
		case 3: {
			localPalette = new short[(format == 2) ? 16 : 4];
			colors = new short[localPalette.length];
			for (int i = 0; i < localPalette.length; ++i) {
				colors[i] = localPalette[i] = palette[stream.readByte() & 0xFF];
			}
			for (int i = 0; i < frameCount; ++i) {
				widths[i] = stream.readShort();
				heights[i] = stream.readShort();
			}
			packedPixels = new byte[frameCount][];
			int perByte = (format == 2) ? 2 : 4;
			int maxPixels = 0;
			int frame = 0;
			while (frame < frameCount) {
				int pixelCount = widths[frame] * heights[frame];
				// Rounds up to whole bytes: a 5x3 frame has 15 pixels, giving 8 bytes at 2 per
				// byte or 4 bytes at 4 per byte.
				int byteCount = pixelCount / perByte
						+ ((pixelCount % perByte == 0) ? 0 : 1);
				if (partialLoad != null && !partialLoad[frame]) {
					skipBytes(stream, byteCount);
				} else {
					// The buffer must hold whole unpacked bytes, 16 entries in the first case
					// above rather than 15.
					if (byteCount * perByte > maxPixels) {
						maxPixels = byteCount * perByte;
					}
					packedPixels[frame] = new byte[byteCount];
					for (int k = 0; k < byteCount; ++k) {
						packedPixels[frame][k] = stream.readByte();
					}
				}

				++frame;
			}
			ensureBuffer(maxPixels);
			break;
		}
		case 4: {
			int[] sizes = new int[frameCount];
			for (int i = 0; i < frameCount; ++i) {
				sizes[i] = stream.readShort();
			}
			images = new Image[frameCount];
			for (int i = 0; i < frameCount; ++i) {
				int size = sizes[i];
				if (partialLoad != null && !partialLoad[i]) {
					skipBytes(stream, size);
				} else {
					byte[] data = new byte[size];
					for (int k = 0; k < size; ++k) {
						data[k] = stream.readByte();
					}
					images[i] = Image.createImage(data, 0, size);
					widths[i] = (short) images[i].getWidth();
					heights[i] = (short) images[i].getHeight();
				}
			}
		}
		}
	}

	private static void skipBytes(DataInputStream stream, int count) throws Exception {
		while (--count >= 0) {
			stream.readByte();

		}
	}

	public final int getFrameWidth(int frame) {
		return widths[frame];
	}

	public final int getFrameHeight(int frame) {
		return heights[frame];
	}

	public final void draw(Graphics graphics, int frame, int x, int y, int anchor, int transform) {
		if (format == 4) {
			if (transform == 0) {
				graphics.drawImage(images[frame], x, y, anchor);
				return;
			}
			DirectUtils.getDirectGraphics(graphics).drawImage(images[frame], x, y, anchor, transform);
			return;
		}
		short w = widths[frame];
		short h = heights[frame];
		short[] src;
		if (format == 1) {
			src = pixels[frame];
		} else {
			// unpack palette indices into the shared buffer, last byte first
			byte[] bytes = packedPixels[frame];
			short[] buf = buffer;
			if (format == 2) {
				int length;
				int index = (length = bytes.length) * 2;
				while (--length >= 0) {
					index--;
					byte packed;
					// The high nibble is the earlier pixel: byte 0x3A at position k yields
					// colors[3] then colors[10] at entries 2k and 2k+1; the masks drop sign
					// extension of negative bytes.
					buf[index] = colors[(packed = bytes[length]) & 0xF];
					index--;
					buf[index] = colors[packed >> 4 & 0xF];
				}
			} else {
				int length;
				int index = (length = bytes.length) * 4;
				while (--length >= 0) {
					index--;
					byte packed;
					// Bits 7-6 are the first pixel, so 0xE4 unpacks to colors 3, 2, 1, 0.
					buf[index] = colors[(packed = bytes[length]) & 0x3];
					index--;
					buf[index] = colors[packed >> 2 & 0x3];
					index--;
					buf[index] = colors[packed >> 4 & 0x3];
					index--;
					buf[index] = colors[packed >> 6 & 0x3];
				}
			}
			src = buf;
		}
		if (anchor != 0) {
			// RIGHT and HCENTER, then BOTTOM and VCENTER, turn the anchor into a top-left position.
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= w;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= w / 2;
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= h;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y -= h / 2;
			}
		}
		// For example, a 20-wide frame drawn with HCENTER at x=50 starts at x=40. Pixels are read
		// from offset 0 with scan length w as ARGB 4444 with alpha honored.
		DirectUtils.getDirectGraphics(graphics).drawPixels(src, true, 0, w, x, y, w, h, transform,
				4444);
	}
}
