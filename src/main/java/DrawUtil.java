/*
 * Static helpers for drawing and arithmetic: shadowed and outlined text, hit-box overlap tests,
 * clamped interpolation, fixed-point gradients and colour blends, sprite strips drawn through the
 * ResourceLoader2 singleton, and minute-second time strings. The helpers keep no state between
 * calls.
 */
import javax.microedition.lcdui.Graphics;

public class DrawUtil {
	/**
	 * The shadow is drawn first, one pixel down and to the right, so the text drawn afterwards
	 * covers it. Both passes use font index -1.
	 */
	public static void drawShadowText(Graphics g, String text, int textColor, int shadowColor, int x, int y, int anchor) {
		g.setColor(shadowColor);
		TextUtils.drawString(g, text, x + 1, y + 1, anchor, -1);
		g.setColor(textColor);
		TextUtils.drawString(g, text, x, y, anchor, -1);
	}

	/**
	 * Paints the outline as four one-pixel offset copies, then the text on top. Outline and
	 * text each take their own font index.
	 */
	public static void drawOutlineText(Graphics g, String text, int textColor, int outlineColor, int x, int y, int anchor, int textFont, int outlineFont) {
		g.setColor(outlineColor);
		TextUtils.drawString(g, text, x + 1, y, anchor, outlineFont);
		TextUtils.drawString(g, text, x - 1, y, anchor, outlineFont);
		TextUtils.drawString(g, text, x, y + 1, anchor, outlineFont);
		TextUtils.drawString(g, text, x, y - 1, anchor, outlineFont);
		g.setColor(textColor);
		TextUtils.drawString(g, text, x, y, anchor, textFont);
	}

	/**
	 * Each box is four shorts: x, y, width and height, relative to its origin. Returns the first
	 * pair whose centres are closer than the sum of their half sizes on both axes, as
	 * {overlapWidth, overlapHeight, distanceX, midX, midY}. Returns null if either array is null
	 * or no pair overlaps.
	 */
	public static int[] findOverlap(int x1, int y1, short[] boxes1, int x2, int y2, short[] boxes2) {
		if (boxes1 != null && boxes2 != null) {
			for (int i = 0; i < boxes1.length; i += 4) {
				int halfWidth1 = boxes1[i + 2] / 2;
				int halfHeight1 = boxes1[i + 3] / 2;
				int centerX1 = boxes1[i] + halfWidth1 + x1;
				int centerY1 = boxes1[i + 1] + halfHeight1 + y1;
				for (int j = 0; j < boxes2.length; j += 4) {
					int halfWidth2 = boxes2[j + 2] / 2;
					int halfHeight2 = boxes2[j + 3] / 2;
					int centerX2 = boxes2[j] + halfWidth2 + x2;
					int centerY2 = boxes2[j + 1] + halfHeight2 + y2;
					int distanceX = Math.abs(centerX1 - centerX2);
					int distanceY = Math.abs(centerY1 - centerY2);
					int overlapWidth = halfWidth1 + halfWidth2 - distanceX;
					int overlapHeight = halfHeight1 + halfHeight2 - distanceY;
					// Take x 0 width 10 and x 6 width 10. Their centres are 5 and 11, the distance
					// is 6, and the overlap width is 5 + 5 - 6 = 4.
					if (overlapWidth > 0 && overlapHeight > 0) {
						int[] overlap = new int[5];
						boolean clampWidth1 = false;
						boolean clampWidth2 = false;
						boolean clampHeight1 = false;
						boolean clampHeight2 = false;
						// When one box lies inside the other, the raw overlap can exceed the
						// smaller box. It is then capped at that box's full size, and a flag
						// records which box set the cap.
						if (overlapWidth > halfWidth1 * 2) {
							overlapWidth = halfWidth1 * 2;
							clampWidth1 = true;
						}
						if (overlapWidth > halfWidth2 * 2) {
							overlapWidth = halfWidth2 * 2;
							clampWidth2 = true;
						}
						if (overlapHeight > halfHeight1 * 2) {
							overlapHeight = halfHeight1 * 2;
							clampHeight1 = true;
						}
						if (overlapHeight > halfHeight2 * 2) {
							overlapHeight = halfHeight2 * 2;
							clampHeight2 = true;
						}
						overlap[0] = overlapWidth;
						overlap[1] = overlapHeight;
						overlap[2] = distanceX;
						// With no cap, the midpoint lies halfway between the two centres. With a
						// cap, it is the capping box's centre plus half the capped size.
						if (clampWidth1) {
							overlap[3] = centerX1 + overlapWidth / 2;
						} else if (clampWidth2) {
							overlap[3] = centerX2 + overlapWidth / 2;
						} else if (centerX1 < centerX2) {
							overlap[3] = centerX1 + distanceX / 2;
						} else {
							overlap[3] = centerX2 + distanceX / 2;
						}
						if (clampHeight1) {
							overlap[4] = centerY1 + overlapHeight / 2;
						} else if (clampHeight2) {
							overlap[4] = centerY2 + overlapHeight / 2;
						} else if (centerY1 < centerY2) {
							overlap[4] = centerY1 + distanceY / 2;
						} else {
							overlap[4] = centerY2 + distanceY / 2;
						}
						return overlap;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Clamps value into [min, max] and maps it linearly onto [from, to]; invert mirrors the input
	 * so that min maps to to. For example, value 5 over 0..10 with from 100 and to 200 gives 150.
	 * min must differ from max, or the division throws ArithmeticException.
	 */
	public static int interpolate(int value, int min, int max, int from, int to, boolean invert) {
		if (value < min) {
			value = min;
		} else if (value > max) {
			value = max;
		}
		if (invert) {
			value = max - value + min;
		}
		return from + (to - from) * (value - min) / (max - min);
	}

	public static void fillGradient(Graphics g, int r1, int g1, int b1, int r2, int g2, int b2, int x, int y, int width, int height, boolean vertical) {
		// after the swap, height is always the number of lines drawn
		if (vertical) {
			int temp = width;
			width = height;
			height = temp;
		}
		// channels are stepped in 10-bit fixed point
		int redStep = ((r2 << 10) - (r1 << 10)) / height;
		int greenStep = ((g2 << 10) - (g1 << 10)) / height;
		int blueStep = ((b2 << 10) - (b1 << 10)) / height;
		int red = r1 << 10;
		int green = g1 << 10;
		int blue = b1 << 10;
		for (int i = 0; i < height; i++) {
			g.setColor(red >> 10, green >> 10, blue >> 10);
			if (vertical) {
				g.drawLine(x + i, y + width, x + i, y);
			} else {
				g.drawLine(x, y + i, x + width, y + i);
			}
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	/**
	 * Moves each 8-bit channel of color1 numerator/denominator of the way toward color2; bits
	 * above 24 are dropped. For red 0 to 200 at 1/2, the result is (204800 / 2) >> 10 = 100.
	 */
	public static int blendColor(int color1, int color2, int numerator, int denominator) {
		if (denominator == 0) {
			return color2;
		}
		int r1 = (color1 >> 16) & 0xFF;
		int g1 = (color1 >> 8) & 0xFF;
		int b1 = color1 & 0xFF;
		int r2 = (color2 >> 16) & 0xFF;
		int g2 = (color2 >> 8) & 0xFF;
		int b2 = color2 & 0xFF;
		return (((r1 << 10) + ((r2 << 10) - (r1 << 10)) / denominator * numerator >> 10) & 0xFF) << 16 | (((g1 << 10) + ((g2 << 10) - (g1 << 10)) / denominator * numerator >> 10) & 0xFF) << 8 | (((b1 << 10) + ((b2 << 10) - (b1 << 10)) / denominator * numerator >> 10) & 0xFF);
	}

	/**
	 * Draws copies of the line shifted right by 0, incX+1, 2(incX+1) and so on, while the shift is
	 * at most steps. With incX 1 and steps 4, the shifts are 0, 2 and 4.
	 */
	public static void drawLineSeries(Graphics g, int color, int x1, int y1, int x2, int y2, int steps, int incX) {
		g.setColor(color);
		for (int i = 0; i <= steps; i += incX + 1) {
			g.drawLine(x1 + i, y1, x2 + i, y2);
		}
	}

	public static void drawFramedBox(Graphics g, int spriteId, int animId, int frameId, int x, int y, int color) {
		ResourceLoader2.getInstance().drawFrame(g, spriteId, animId, frameId, x, y);
		g.setColor(color);
		// Sequence values 2 and 3 serve as the frame's width and height. Adding one to each puts
		// the rectangle one pixel outside the frame on every side.
		g.drawRect(x - 1, y - 1, ResourceLoader2.getInstance().getSequenceValue(spriteId, animId, frameId, 2) + 1, ResourceLoader2.getInstance().getSequenceValue(spriteId, animId, frameId, 3) + 1);
	}

	/**
	 * Builds a strip from three frames: frame 0 on the left, frame 1 tiled in the middle, and
	 * frame 2 on the right, each width read as sequence value 2. Nothing is drawn if width cannot
	 * hold both end pieces.
	 */
	public static void drawHorizontalSection(Graphics g, int spriteId, int animId, int x, int y, int width) {
		int leftWidth = ResourceLoader2.getInstance().getSequenceValue(spriteId, animId, 0, 2);
		int middleWidth = ResourceLoader2.getInstance().getSequenceValue(spriteId, animId, 1, 2);
		int rightWidth = ResourceLoader2.getInstance().getSequenceValue(spriteId, animId, 2, 2);
		int rightX = x + width - rightWidth;
		if (width < leftWidth + rightWidth) {
			return;
		}
		ResourceLoader2.getInstance().drawFrame(g, spriteId, animId, 0, x, y);
		for (int i = x + leftWidth; i + middleWidth < rightX; i += middleWidth) {
			ResourceLoader2.getInstance().drawFrame(g, spriteId, animId, 1, i, y);
		}
		// One more middle tile is placed flush against the right piece, overlapping the previous
		// tile, so no gap is left before it.
		ResourceLoader2.getInstance().drawFrame(g, spriteId, animId, 1, rightX - middleWidth, y);
		ResourceLoader2.getInstance().drawFrame(g, spriteId, animId, 2, rightX, y);
	}

	/**
	 * 83456 ms gives 01'23"456. The millisecond part is built digit by digit, so 7 ms becomes 007.
	 */
	public static String formatTime(long time, boolean includeMilliseconds) {
		String result = "";
		String milliseconds = "";
		int[] timeComponents = splitTime(time);
		int minutes = timeComponents[0];
		int seconds = timeComponents[1];
		int millis = timeComponents[2];
		if (minutes < 10) {
			result += "0";
		}
		result += minutes;
		result += "'";
		if (seconds < 10) {
			result += "0";
		}
		result += seconds;
		result += "\"";
		if (includeMilliseconds) {
			milliseconds += millis / 100;
			milliseconds += millis % 100 / 10;
			milliseconds += millis % 10;
			result += milliseconds;
		}
		return result;
	}

	public static int[] splitTime(long time) {
		int[] components = new int[3];
		// Minutes wrap at 60, so whole hours are dropped: 3600000 ms gives 00'00".
		components[0] = (int) (time / 60000L % 60L);
		components[1] = (int) (time / 1000L % 60L);
		components[2] = (int) (time % 1000L);
		return components;
	}
}
