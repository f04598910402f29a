/*
 * Static helpers for big-endian number coding and for text and frame drawing. Text calls use the
 * system font when fontIndex is negative and the shared TextRenderer otherwise. They select the
 * index on that renderer first, which changes its current font. wrapText splits strings with
 * findBreak and treats '/' as a forced break, and drawTiledFrame builds a bordered box from
 * ResourceLoader2 sprite pieces.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextUtils {
	private TextUtils() {
	}

	public static short readShort(DataInputStream stream) throws IOException {
		return (short) ((stream.read() << 8) + stream.read());
	}

	/**
	 * A byte from 0 to 127 is the value itself. A first byte with its top bit set brings in a
	 * second byte. With bit 0x40 clear, the low 7 bits form the high byte, so 0x81 0x2C gives 300.
	 * With bit 0x40 set, the first byte is sign-extended, so 0xFF 0xFF gives -1.
	 */
	public static short readCompactShort(DataInputStream stream)
			throws IOException {
		short val = stream.readByte();
		if (val < 0) {
			short hi = stream.readByte();
			if ((val & 0x40) != 0) {
				val = (short) (val << 8 | hi & 0xFF);
			} else {
				val = (short) ((val & 0x7F) << 8 | hi & 0xFF);
			}
		}
		return val;
	}

	/**
	 * The most significant byte goes first at off, and readInt reverses this, so 258 becomes 00 00
	 * 01 02.
	 */
	public static void writeInt(int i, byte[] outByte, int off) {
		outByte[off + 3] = (byte) (i & 0xFF);
		outByte[off + 2] = (byte) ((i & 0xFF00) >> 8);
		outByte[off + 1] = (byte) ((i & 16711680) >> 16);
		outByte[off + 0] = (byte) ((i & 0xFF000000) >> 24);
	}

	public static int readInt(byte[] buffer, int i) {
		return (buffer[i] & 0xFF) << 24 | (buffer[(i + 1)] & 0xFF) << 16
				| (buffer[(i + 2)] & 0xFF) << 8 | buffer[(i + 3)] & 0xFF;
	}

	public static void drawString(Graphics g, String s, int x, int y,
			int anchor, int fontIndex) {
		// The masks keep only the horizontal and the vertical anchor bits, and x and y are shifted
		// to the top-left corner, so both drawing paths start from there.
		switch (anchor & 0xD) {
		case Graphics.HCENTER:
			x -= stringWidth(s, fontIndex) / 2;
			break;
		case Graphics.RIGHT:
			x -= stringWidth(s, fontIndex);
		}

		switch (anchor & 0x32) {
		case Graphics.VCENTER:
			y -= fontHeight(fontIndex) / 2;
			break;
		case Graphics.BOTTOM:
			y -= fontHeight(fontIndex);
		}
		if (fontIndex < 0) {
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			TextRenderer assets = GameScreen2.getSharedState().assets;
			assets.setFontIndex(fontIndex);
			assets.drawString(g, x, y, s);
		}
	}

	public static int stringWidth(String s, int fontIndex) {
		int w = 0;
		if ((s != null) && (!s.equals(""))) {
			if (fontIndex < 0) {
				w = GameScreen2.getSharedState().font
						.stringWidth(s);
			} else {
				TextRenderer assets = GameScreen2.getSharedState().assets;
				assets.setFontIndex(fontIndex);
				w = assets.getStringWidth(s);
			}
		}
		return w;
	}

	public static int fontHeight(int fontIndex) {
		int h = 0;
		if (fontIndex < 0) {
			h = GameScreen2.getSharedState().fontHeight;
		} else {
			TextRenderer assets = GameScreen2.getSharedState().assets;
			assets.setFontIndex(fontIndex);
			h = assets.getLineHeight();
		}
		return h;
	}

	public static void setFontSize(int size) {
		GameScreen2.getSharedState().assets.charSpacing = size;
	}

	public static final String[] wrapText(String s, int width, int fontIndex) {
		Vector lines = new Vector();
		int startLine = 0;
		int i = 0;
		// Leading spaces are dropped, along with a '/' right after a skipped space. A '/' at the
		// break point is skipped, so "ab/cd" gives "ab" and "cd".
		while (i < s.length()) {
			int j = i;

			while (j < s.length() && s.charAt(j) == ' ') {
				j++;
				if (j >= s.length()) {
					break;
				}
				if (s.charAt(j) == '/') {
					j++;
				}
			}
			startLine = j;

			i = findBreak(s, startLine, width, fontIndex);
			lines.addElement(s.substring(startLine, i));
			if ((i < s.length()) && (s.charAt(i) == '/')) {
				i++;
			}
		}
		String[] result = new String[lines.size()];
		for (int index = 0; index < result.length; index++) {
			result[index] = ((String) lines.elementAt(index));
		}
		return result;
	}

	private static int findBreak(String s, int start, int width, int fontIndex) {
		Font font = GameScreen2.getSharedState().font;
		int end = start;
		int idx_slash = s.indexOf('/', start);
		// The scan starts from a character count estimated from the width of a fixed sample string
		// and grows end while the substring stays narrower than width. It then steps back one and
		// cuts at an earlier '/' or at the string length. Widths here always come from the system
		// font.
		for (end += width / font.stringWidth("@LANGUAGE_CHARACTER@") + 1; (end <= s
				.length()) && (font.substringWidth(s, start, end - start) < width); end++) {
		}
		end--;
		if ((idx_slash != -1) && (idx_slash < end)) {
			end = idx_slash;
		} else if (s.length() < end) {
			end = s.length();
		}
		return end;
	}

	/**
	 * Piece 8 is the fill, pieces 4 to 7 are the top, bottom, left and right edges, and pieces 0
	 * to 3 are the corners from top-left to bottom-right.
	 */
	public static void drawTiledFrame(Graphics g, int x, int y, int w, int h,
			int spriteIndex, int gridW, int gridH, boolean fillBackground,
			boolean fillFullBackground) {
		ResourceLoader2 loader = ResourceLoader2.getInstance();

		int x0 = 0;
		int y0 = 0;
		if (fillBackground) {
			int u0 = 0;
			int v0 = 0;
			int u1, v1;
			if (fillFullBackground) {
				u0 = 0;
				v0 = 0;
				u1 = w;
				v1 = h;
			} else {
				u0 = gridW;
				v0 = gridH;
				u1 = w - gridW;
				v1 = h - gridH;
			}
			// The fill covers the whole box or only the inside of the border, and the clip trims
			// the last partial tiles.
			g.setClip(x + u0, y + v0, u1 - u0, v1 - v0);
			for (int xx = u0; xx < u1; xx += gridW) {
				int yy0 = fillFullBackground ? 0 : gridH;
				for (int yy = yy0; yy < v1; yy += gridH) {
					loader.drawFrame(g, spriteIndex, 8, 0, x + xx, y + yy);
				}
			}
		}
		x0 = gridW;
		// With w 100 and gridW 16, the top strip is clipped to x+16..x+84, and tiles at 16, 32,
		// 48, 64 and 80 fill it, with the last one cut at 84.
		g.setClip(x + x0, y, w - gridW * 2, gridH);
		for (int xx = x0; xx < w - gridW; xx += gridW) {
			loader.drawFrame(g, spriteIndex, 4, 0, x + xx, y);
		}
		x0 = gridW;
		g.setClip(x + x0, y + h - gridH, w - gridW * 2, gridH);
		for (int xx = x0; xx < w - gridW; xx += gridW) {
			loader.drawFrame(g, spriteIndex, 5, 0, x + xx, y + h - gridH);
		}
		y0 = gridH;
		g.setClip(x, y + y0, gridW, h - gridH * 2);
		for (int yy = y0; yy < h - gridH; yy += gridH) {
			loader.drawFrame(g, spriteIndex, 6, 0, x, y + yy);
		}
		y0 = gridH;
		g.setClip(x + w - gridW, y + y0, gridW, h - gridH * 2);
		for (int yy = y0; yy < h - gridH; yy += gridH) {
			loader.drawFrame(g, spriteIndex, 7, 0, x + w - gridW, y + yy);
		}
		// The clip is reset to the whole screen rather than to the caller's earlier clip.
		g.setClip(0, 0, GameScreen2.getSharedState().screenWidth,
				GameScreen2.getSharedState().screenHeight);
		loader.drawFrame(g, spriteIndex, 0, 0, x, y);
		loader.drawFrame(g, spriteIndex, 1, 0, x + w - gridW, y);
		loader.drawFrame(g, spriteIndex, 2, 0, x, y + h - gridH);
		loader.drawFrame(g, spriteIndex, 3, 0, x + w - gridW, y + h - gridH);
	}
}
