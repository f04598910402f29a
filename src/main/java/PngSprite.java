/*
 * Holds one image decoded from a stream and draws it anchored at its top-left corner, optionally
 * transformed. load reads a stored body of known size, places it between PNG_HEADER and
 * PNG_TRAILER so Image.createImage can decode it, and returns a new sprite rather than filling
 * this one.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PngSprite implements Drawable {
	public Image image;

	public byte flag;

	public static boolean globalFlag;

	// PNG signature plus IHDR length and type, 16 bytes
	public static final byte[] PNG_HEADER = new byte[] { // 16
			(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D,
			(byte) 0x0A, (byte) 0x1A, (byte) 0x0A, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x0D, (byte) 0x49, (byte) 0x48, (byte) 0x44,
			(byte) 0x52, };

	// IEND chunk, 12 bytes
	public static final byte[] PNG_TRAILER = new byte[] { // 12
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x49,
			(byte) 0x45, (byte) 0x4E, (byte) 0x44, (byte) 0xAE, (byte) 0x42,
			(byte) 0x60, (byte) 0x82 };

	public void draw(Graphics g, int x, int y, int flip) {
		// A positive flip is passed as the drawRegion transform over the whole image; zero or a
		// negative value draws it untransformed.
		if (flip > 0)
			g.drawRegion(image, 0, 0, getWidth(), getHeight(), flip, x, y,
					Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int getHeight() {
		return image.getHeight();
	}

	public int getWidth() {
		return image.getWidth();
	}

	public ResourceLoader load(DataInputStream dis, int size, ResourceLoader r) {
		PngSprite sprite = new PngSprite();
		try {
			byte[] pngData = new byte[size];
			// readFully throws EOFException, an IOException, if the stream ends before size bytes,
			// so load then returns null.
			dis.readFully(pngData);

			// the stored data lacks the PNG header and trailer, so they are added back
			byte[] complete = new byte[PNG_HEADER.length + PNG_TRAILER.length
					+ pngData.length];

			// Layout is header, body, trailer: a 100-byte body gives a 128-byte array with the
			// body at offset 16 and the trailer at offset 116.
			System.arraycopy(PNG_HEADER, 0, complete, 0, PNG_HEADER.length);
			System.arraycopy(pngData, 0, complete, PNG_HEADER.length,
					pngData.length);
			System.arraycopy(PNG_TRAILER, 0, complete, PNG_HEADER.length
					+ pngData.length, PNG_TRAILER.length);

			pngData = null;

			sprite.image = Image.createImage(complete, 0, complete.length);
			sprite.flag = 0;
			complete = null;
			return sprite;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
}
