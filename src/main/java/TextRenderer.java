/*
 * Draws and measures text with a font resource whose sequences hold character frames for
 * uppercase, lowercase, digits and two punctuation sets. getCharIndex maps a char to a frame and
 * stores its sequence in caseSet, which getCharWidth and drawChar read right after, so it must run
 * first for each char.
 */
import javax.microedition.lcdui.Graphics;

public class TextRenderer {
	
	private ResourceLoader2 resources;

	// If false, text uses character widths from the image data.
	public boolean useFixedWidth = false;

	private int fontIndex;

	private int caseSet;

	public int spaceWidth = 6;

	private int fixedWidth = 8;

	private int fixedHeight = 8;

	public int charSpacing;

	public TextRenderer() {
		resources = ResourceLoader2.getInstance();
	}

	public void setFontIndex(int index) {
		this.fontIndex = index;
	}

	public int getLineHeight() {
		if (this.useFixedWidth)
			return fixedHeight;

		// Height is value 3 of frame 0 in sequence 0.
		return resources.getSequenceValue(fontIndex, 0, 0, 3);
	}

	public int getStringWidth(String s) {
		int w = 0;
		int l = s.length();
		for (int i = 0; i < l; ++i) {
			w += getCharWidth(s.charAt(i)) + charSpacing;
		}
		// The spacing after the last char is removed, so widths 5 and 6 with spacing 1 give 12; an
		// empty string gives minus charSpacing.
		return w - charSpacing;
	}

	public void drawString(Graphics g, int x, int y, String s) {
		int l = s.length();
		int w = x;
		for (int i = 0; i < l; ++i) {
			drawChar(g, w, y, s.charAt(i));
			w += getCharWidth(s.charAt(i)) + charSpacing;
		}
	}

	private void drawChar(Graphics g, int x, int y, char c) {
		int idx = getCharIndex(c);
		if (idx >= 0) {
			resources.drawFrame(g, fontIndex, caseSet, idx, x, y);
		}
	}

	private int getCharWidth(char c) {
		int idx = getCharIndex(c);
		// Unmapped chars take spaceWidth; mapped ones take fixedWidth or value 2 of their frame.
		int w = this.spaceWidth;

		if (idx >= 0) {
			if (useFixedWidth == false) {
				return resources.getSequenceValue(fontIndex, caseSet, idx, 2);
			}

			w = this.fixedWidth;
		}

		return w;
	}

	private int getCharIndex(char c) {
		int idx = -1;

		// The range also puts '[', '\' and ']' at frames 26 to 28; if the uppercase sequence has
		// no positive duration the lowercase one is used, so 'C' is frame 2 of set 0 or of set 1.
		if (c >= 'A' && c <= ']') {
			this.caseSet = 0;
			if (resources.getFrameDuration(fontIndex, caseSet) <= 0) {
				this.caseSet = 1;
			}

			idx = c - 65;
		} else if (c >= 'a' && c <= '}') {
			this.caseSet = 1;
			if (resources.getFrameDuration(fontIndex, caseSet) <= 0) {
				this.caseSet = 0;
			}

			idx = c - 97;
		} else if (c >= '0' && c <= '9') {
			this.caseSet = 2;
			idx = c - 48;
		} else if (c >= '!' && c <= '/') {
			this.caseSet = 3;
			idx = c - 33;
		} else if (c >= ':' && c <= '@') {
			this.caseSet = 4;
			idx = c - 58;
		} else if (c == '|') {
			this.caseSet = 3;
			idx = 14;
		} else if (c == '~' || c == '\u00a9') {
			this.caseSet = 4;
			idx = 7;
		} else if (c == '\u00c2') {
			// Skip this character
		}
		
		// A getFrameDuration of 0 or less, or a missing font, gives -1. An unmapped char checks the
		// caseSet left by the previous call.
		if (resources.getFrameDuration(fontIndex, caseSet) <= 0)
			idx = -1;

		return idx;
	}
}
