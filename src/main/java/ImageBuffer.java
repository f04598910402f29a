import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBuffer {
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
		// Starts fully transparent, since the zeroed pixels have alpha 0.
		img = Image.createRGBImage(rgb, width, height, true);
	}
	
	public void renderToImage(int indexGif, int seqIndex, int frame) {
		img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		// Drawing at -x,-y puts the frame's point (x,y) at the image origin.
		loader.drawFrame(g, indexGif, seqIndex, frame, -x, -y);
	}
	
	public void clearImage() {
		img = null;
	}
	
	public void paintImage(Graphics g, int px, int py) {
		if (img == null)
			return;
		
		// Adds the offset back so the region lands where a direct draw at px,py would put it.
		g.drawImage(img, px + x, py + y, Graphics.LEFT | Graphics.TOP);
	}
}
