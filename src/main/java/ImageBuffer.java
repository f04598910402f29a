/*
 * Holds one rendered sprite frame as a transparent image anchored at an offset. renderToImage
 * captures the frame region starting at (x, y), and paintImage draws it back at that offset from a
 * given point; after clearImage, painting does nothing until the next render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBuffer {
	private static final int KEY_COLOUR = 0xFF00FF;

	public Image img;
	private ResourceLoader2 loader;
	public int width, height;
	public int x, y;
	
	public ImageBuffer(ResourceLoader2 loader, int width, int height, int x, int y) {
		this.loader = loader;

		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		
		int[] rgb = new int[width * height];
		// Starts fully transparent, as every pixel value is zero.
		img = Image.createRGBImage(rgb, width, height, true);
	}
	
	public void renderToImage(int indexGif, int seqIndex, int frame) {
		// A mutable image is opaque, so the frame is drawn over a key colour that is then made
		// transparent again.
		Image buffer = Image.createImage(width, height);
		Graphics g = buffer.getGraphics();
		g.setColor(KEY_COLOUR);
		g.fillRect(0, 0, width, height);
		// Drawing at (-x, -y) puts the frame's point (x, y) at the buffer's corner.
		loader.drawFrame(g, indexGif, seqIndex, frame, -x, -y);
		int[] rgb = new int[width * height];
		buffer.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int i = 0; i < rgb.length; i++) {
			// The mask ignores the alpha that getRGB returns; a frame pixel of exactly the key
			// colour also turns transparent.
			if ((rgb[i] & 0xFFFFFF) == KEY_COLOUR)
				rgb[i] = 0;
		}
		img = Image.createRGBImage(rgb, width, height, true);
	}
	
	public void clearImage() {
		img = null;
	}
	
	public void paintImage(Graphics g, int px, int py) {
		if (img == null)
			return;
		
		g.drawImage(img, px + x, py + y, Graphics.LEFT | Graphics.TOP);
	}
}
