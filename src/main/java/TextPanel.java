/*
 * A factory sets panelType and may pre-render a tiled frame into an offscreen image the size of
 * the panel. setText sets a title and setLines wraps body text, computing how many lines fit and
 * the scrollbar geometry from the title height and padding, so setText must come first when both
 * are used. Each update moves a ticker title left and, when lines overflow, moves an
 * auto-scrolling block upward. paint draws that moving block when lines overflow, otherwise the
 * page chosen by scroll, with an optional scrollbar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel with a background colour or tiled image, an optional title string and word-wrapped lines.
 * panelType 0 is text, 1 is image only, and 2 is a label whose title scrolls sideways like a
 * ticker.
 */
public class TextPanel {

	public int x;

	public int y;

	public int width;

	public int height;

	/**
	 * Passed to TextUtils.drawTiledFrame when setImage renders the frame, so it only has effect if
	 * set before setImage.
	 */
	public boolean fillFullBackground = true;
	
	/**
	 * Offset from the panel top to the title; setText sets it, and setLines counts it three times
	 * when sizing the line area.
	 */
	public int padding;

	public int titleHeight;

	public boolean finished;

	/**
	 * When true the title moves like a ticker in any panel type, and the centered title is not
	 * drawn.
	 */
	public boolean scrolling;

	public int scrollAreaHeight;

	public int thumbHeight;

	public int thumbOffset;

	public int scrollStep;

	private int scrollbarWidth;
	
	private int scrollbarX;
	
	private boolean hasScrollbar;

	private String text;

	private int textWidth;

	private String[] lines;

	public int scrollIndex;

	/**
	 * Exclusive end of the lines paintLinesAligned draws; scroll sets it.
	 */
	private int lastVisibleLine;

	private int visibleLines;

	private int lineSpacing;

	private int lineGap;

	private int backgroundColor;

	private int textColor;

	private int imageId;

	/**
	 * Absolute y of the auto-scrolling block; it starts at the panel bottom and drops by
	 * scrollStep on each update.
	 */
	private int scrollY;

	private Image image;

	private int lineFont;

	private int textFont;

	private byte panelType;

	/**
	 * Left x of the ticker title; setText starts it at the right edge, x + width.
	 */
	private int textX;
	
	private int offsetY;
	
	private int offsetBottom;
	
	public int marginLeft;
	
	public int marginRight;
	
	public static TextPanel createText(int x, int y,
										   int width, int height, boolean hasScrollbar) {
		TextPanel panel = new TextPanel(x, y, width, height, hasScrollbar);
		panel.panelType = 0;
		return panel;
	}

	public static TextPanel createImagePanel(int x, int y,
			int width, int height, int imageId) {
		TextPanel panel = new TextPanel(x, y, width, height, false);
		panel.panelType = 1;
		panel.setImage(imageId, -1, -1);
		return panel;
	}

	public static TextPanel createLabel(int x, int y,
			int width, int height, int imageId, int font, String text) {

		TextPanel panel = new TextPanel(x, y, width, height, false);
		panel.panelType = 2;
		panel.setImage(imageId, -1, -1);
		int py = 0;
		// Centers the title vertically: height 20 with a 12-pixel font gives 4.
		py = (height - TextUtils.fontHeight(font)) / 2;

		panel.setText(text, py, font);

		return panel;
	}

	public TextPanel(int x, int y, int width, int height, boolean hasScrollbar) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		this.imageId = -1;
		this.lineFont = -1;
		this.textFont = -1;
		this.text = null;
		this.lines = null;
		this.padding = 0;
		this.titleHeight = 0;
		this.backgroundColor = -1;
		this.textColor = 0xffffff;

		this.hasScrollbar = hasScrollbar;
		this.scrollStep = 2;

		this.panelType = 0;

		offsetY = 0;
		offsetBottom = 0;
		scrollY = y + height;
		marginLeft = 4;
		marginRight = 4;
		reset();
	}

	public void setColors(int background, int color) {
		this.backgroundColor = background;
		this.textColor = color;
	}

	public void setImage(int imageId, int fw, int fh) {
		if (imageId < 0) {
			return;
		}

		// The offscreen image is created once at the panel size; later calls draw over the same
		// image.
		if (image == null) {
			this.image = Image.createImage(width, height);
		}


		this.imageId = imageId;

		Graphics g = image.getGraphics();

		// When either size is not positive, both come from ResourceLoader2.getSequenceValue for
		// frame 0 at indexes 2 and 3.
		if (fw <= 0 || fh <= 0) {
			fw = ResourceLoader2.getInstance().getSequenceValue(imageId, 0, 0, 2);
			fh = ResourceLoader2.getInstance().getSequenceValue(imageId, 0, 0, 3);
		}

		TextUtils.drawTiledFrame(g, 0, 0, width, height, this.imageId, fw, fh, true,fillFullBackground);
	}

	public void setText(String text, int startY, int font) {
		this.text = text;
		this.textFont = font;

		// A null title clears its height and padding, so a later setLines gives the whole height
		// to lines.
		if (text == null) {
			this.padding = 0;
			this.titleHeight = 0;
			this.textWidth = 0;
			return;
		}

		textX = x + width;
		this.padding = startY;
		this.titleHeight = TextUtils.fontHeight(this.textFont);
		this.textWidth = TextUtils.stringWidth(text, textFont);
	}

	public void setLines(String text, int gap, int font) {
		this.lineFont = font;
		this.lineSpacing = TextUtils.fontHeight(font);
		this.lineGap = gap;
		
		if (text == null || text.length() == 0) {
			this.lines = null;
			return;
		}
		
		// A 10-pixel scrollbar strip is reserved only with hasScrollbar; for width 120 the wrap
		// width is 120 - 4 - 4 - 10 = 102.
		if(hasScrollbar)
			this.scrollbarWidth = 10;
		else
			this.scrollbarWidth = 0;
		
		int wrapWidth = width - marginLeft - marginRight - this.scrollbarWidth;

		this.lines = TextUtils.wrapText(text, wrapWidth, font);

		this.scrollIndex = 0;
		// Example: height 100, titleHeight 12, padding 4, gap 2 and a 12-pixel font give (100 - 12
		// - 12 + 2) / 14 = 5 lines; adding gap lets the last line go without a gap below it.
		this.visibleLines = (height - titleHeight - padding * 2 - padding 
				+ gap) / (lineSpacing + gap);
		// scroll(0) runs before the scrollbar sizes below are set, so it only fixes
		// lastVisibleLine and finished; thumbOffset is reset to 0 afterwards.
		this.scroll(0);
		this.scrollAreaHeight = height - padding * 2 - offsetY - offsetBottom;
		// Thumb length follows the visible share: scrollAreaHeight 92 with 5 of 10 lines visible
		// gives 46.
		this.thumbHeight = scrollAreaHeight * visibleLines / lines.length;
		scrollbarX = x + width - this.scrollbarWidth - marginRight;
		this.thumbOffset = 0;
	}

	public void reset() {
		scrollY = y + height;
		finished = false;
		thumbOffset = 0;
	}

	public void update() {
		if(panelType == 2 || scrolling)
		{
			// Once the title is wholly past the left edge it restarts at the right edge, and that
			// update skips the line scrolling below.
			if (textX <= x - TextUtils.stringWidth(text,textFont)) {
				textX = x + width;
				return;
			}

			textX -= scrollStep;
		}
		
		if (lines == null || visibleLines >= lines.length) {
			return;
		}

		// finished turns true once the block bottom, scrollY plus lines.length times the line
		// pitch, has risen to the panel bottom, so every line has entered the panel.
		if (!finished && scrollY <= y + height
				- lines.length * (lineSpacing + lineGap)) {
			finished = true;
		}

		// When the block bottom reaches the bottom of the title area, reset puts scrollY back at
		// the panel bottom and clears finished, so the text loops.
		if (scrollY <= y + padding * 2 + titleHeight
				- lines.length * (lineSpacing + lineGap)) {
			this.reset();
		} else {
			scrollY -= scrollStep;
		}
		return;
	}

	public void paint(Graphics g, int alignX) {
		this.paintContent(g, alignX, 2);
	}

	public void paintContent(Graphics g, int alignX, int marginX) {
		// A negative backgroundColor, the default, fills nothing; with an image the pre-rendered
		// frame is drawn instead of a fill.
		if (imageId < 0) {
			if (backgroundColor >= 0) {
				g.setColor(backgroundColor);
				g.fillRect(x, y, width, height);
			}
		} else if (image != null) {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}

		int py = y + padding;

		if (panelType == 2) {
			if (text != null) {
				int clip_x = g.getClipX();
				int clip_y = g.getClipY();
				int clip_width = g.getClipWidth();
				int clip_height = g.getClipHeight();

				g.setClip(x, y, width, height);

				TextUtils.drawString(g, text, textX, py,
						Graphics.LEFT | Graphics.TOP, textFont);

				g.setClip(clip_x, clip_y, clip_width, clip_height);
			}

			return;
		}

		// Overflowing lines are drawn as the auto-scrolling block; text that fits goes through
		// paintLinesAligned.
		if (lines != null && visibleLines < lines.length) {

			g.setColor(textColor);

			// The caller's clip is saved before the scrolling title narrows it.
			int clip_x = g.getClipX();
			int clip_y = g.getClipY();
			int clip_width = g.getClipWidth();
			int clip_height = g.getClipHeight();

			if (text != null) {

				if (!scrolling) {
					TextUtils.drawString(g, text, x + width / 2 - textWidth
							/ 2, py, Graphics.LEFT | Graphics.TOP, textFont);
				} else {

					g.setClip(x, y, width, height);

					TextUtils.drawString(g, text, textX, py,
							Graphics.LEFT | Graphics.TOP, textFont);

				}
			}

			if (lines == null) {
				return;
			}

			g.setClip(x, y, width, height);

			py = padding + scrollY;

			int px = 0;

			for (int i = 0; i < lines.length; ++i) {
				// Only lines whose top lies strictly inside the panel are drawn; the clip trims
				// any that reach past the bottom.
				if (py > y && py < y + height) {

					// Masking with 0x0d keeps only the HCENTER, LEFT and RIGHT anchor bits; LEFT
					// or no horizontal bit indents by marginX.
					switch (alignX & 0x0d) {
					case Graphics.HCENTER:
						px = x + width / 2
								- TextUtils.stringWidth(lines[i], lineFont) / 2;
						break;
					case Graphics.RIGHT:
						px = x + width - TextUtils.stringWidth(lines[i], lineFont);
						break;
					default:
						px = x + marginX;
						break;
					}

					TextUtils.drawString(g, lines[i], px, py, Graphics.LEFT
							| Graphics.TOP, lineFont);
				}
				py += lineSpacing + lineGap;
			}

			g.setClip(clip_x, clip_y, clip_width, clip_height);
			return;
		}

		paintLinesAligned(g, alignX, marginX);
	}

	public void scroll(int i) {
		// When all lines fit, the page covers every line and scrollIndex is left unchanged.
		if (lines == null || lines.length <= visibleLines) {
			lastVisibleLine = lines == null ? 0 : lines.length;
		} else {
			scrollIndex += i;
			
			// Clamped to 0 through lines.length - visibleLines: with 10 lines and 5 visible,
			// scroll(7) from 0 stops at 5 and lastVisibleLine becomes 10.
			if (scrollIndex < 0) {
				scrollIndex = 0;
			}
			else if (scrollIndex > lines.length - visibleLines) {
				scrollIndex = lines.length - visibleLines;
			}
			
			lastVisibleLine = scrollIndex + visibleLines;
		}

		
		// scroll sets finished but never clears it; reset does.
		if (lines == null || lastVisibleLine == lines.length) {
			finished = true;
		}

		if (lines != null && lines.length > visibleLines) {
			// Example: scrollAreaHeight 92 and thumbHeight 46 at scrollIndex 5 of 5 give
			// thumbOffset 46, the thumb at the track bottom.
			thumbOffset = (scrollAreaHeight - thumbHeight) * scrollIndex
					/ (lines.length - visibleLines);
		}
	}

	public void paintLines(Graphics g, int alignX) {
		paintLinesAligned(g, alignX, 2);
	}

	public void paintLinesAligned(Graphics g, int alignX, int marginX) {
		if (imageId < 0) {
			if (backgroundColor >= 0) {
				g.setColor(backgroundColor);
				g.fillRect(x, y, width, height);
			}
		} else if (image != null) {
			g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}

		int py = y + padding;

		g.setColor(textColor);
		if (text != null && !scrolling)
			TextUtils.drawString(g, text, x + width / 2 - textWidth / 2, py,
					Graphics.LEFT | Graphics.TOP, textFont);

		py = y + titleHeight + padding * 2;

		if (lines == null) {
			return;
		}

		int px = 0;

		int i = scrollIndex;

		if (visibleLines >= lines.length) {
			// Vertical alignment applies only when every line fits, and masking with 0x32 keeps
			// the VCENTER, TOP and BOTTOM bits. For VCENTER, height 100 and three 12-pixel lines
			// with gap 2 give py = y + (100 - 42 + 2) / 2 = y + 30.
			switch (alignX & 0x32) {
			case Graphics.VCENTER:
				py = y
						+ (height - lines.length * (lineSpacing + lineGap) + lineGap)
						/ 2;
				break;
			case Graphics.BOTTOM:
				py = y + height - lines.length * (lineSpacing + lineGap)
						- lineGap;
				break;
			default:
				break;
			}
		}
		
	
		
		while (i < lastVisibleLine) {

			switch (alignX & 0x0d) {
			case Graphics.HCENTER:
				px = x + width / 2 - TextUtils.stringWidth(lines[i], lineFont)
						/ 2;
				break;
			case Graphics.RIGHT:
				px = x + width - TextUtils.stringWidth(lines[i], lineFont);
				break;
			default:
				px = x + marginX;
				break;
			}

			TextUtils.drawString(g, lines[i], px, py,
					Graphics.LEFT | Graphics.TOP, lineFont);

			py += lineSpacing + lineGap;

			i++;
		}

		// The track starts padding plus offsetY below the top, with dark left and top edges and
		// light right and bottom edges; the thumb at thumbOffset reverses those edge colours.
		if (lines.length > visibleLines && hasScrollbar) {

			py = y + padding + offsetY;

			g.setColor(125, 125, 125);
			g.fillRect(scrollbarX, py, scrollbarWidth, scrollAreaHeight);
			// draw scroll-bar border
			// left
			g.setColor(0x000000);
			g.drawLine(scrollbarX - 1, py - 1, scrollbarX - 1, py - 1 + scrollAreaHeight + 1);
			// top
			g.drawLine(scrollbarX - 1, py - 1, scrollbarX - 1 + scrollbarWidth + 1, py - 1);
			// right
			g.setColor(0xffffff);
			g.drawLine(scrollbarX - 1 + scrollbarWidth + 1, py - 1, scrollbarX - 1 + scrollbarWidth + 1, py - 1 + scrollAreaHeight + 1);
			// bottom
			g.drawLine(scrollbarX - 1 + scrollbarWidth + 1, py - 1 + scrollAreaHeight + 1, scrollbarX, py - 1 + scrollAreaHeight + 1);		

			// Draw scroll-bar thumb
			g.setColor(200,200,200);
			g.fillRect(scrollbarX + 1, py + thumbOffset, scrollbarWidth - 2, thumbHeight);
			// draw thumb border
			// left
			g.setColor(0xffffff);
			g.drawLine(scrollbarX + 1, py + thumbOffset, scrollbarX + 1, py + thumbOffset + thumbHeight - 1);
			// top
			g.drawLine(scrollbarX + 1, py + thumbOffset, scrollbarX + 1 + scrollbarWidth - 2, py + thumbOffset);
			// right
			g.setColor(0x000000);
			g.drawLine(scrollbarX + scrollbarWidth, py + thumbOffset, scrollbarX + scrollbarWidth, py + thumbOffset + thumbHeight);
			// bottom
			g.drawLine(scrollbarX + scrollbarWidth, py + thumbOffset + thumbHeight - 1, scrollbarX + 1, py + thumbOffset + thumbHeight - 1);
		}
	}
}
