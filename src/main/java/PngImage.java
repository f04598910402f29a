/*
 * Decodes raw image bytes from the stream into an LCDUI Image by framing them with the 16-byte
 * PNG_HEADER and the 12-byte PNG_TRAILER, and fills the shared 256-entry CRC table on
 * ResourceLoader2 when it is still null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class PngImage extends PngSprite {
	private byte[] pngBytes;

	public ResourceLoader load(DataInputStream stream, int len,
			ResourceLoader depend) {
		ResourceLoader2 loader = ResourceLoader2.getInstance();
		PngImage img = new PngImage();

		if (loader.crcTable == null) {
			initCrcTable();
		}
		byte[] buf = null;
		try {
			buf = new byte[len];
			stream.readFully(buf);
			// For len 100 the buffer is 128 bytes, with the header at 0..15, the data at 16..115
			// and the trailer at 116..127.
			img.pngBytes = new byte[16 + len + 12];
			System.arraycopy(PngSprite.PNG_HEADER, 0, img.pngBytes, 0, 16);
			System.arraycopy(buf, 0, img.pngBytes, 16, len);
			System.arraycopy(PngSprite.PNG_TRAILER, 0, img.pngBytes, 16 + len,
					12);
			img.image = Image.createImage(img.pngBytes, 0, 16 + len + 12);
			img.flag = 1;
			return img;
		} catch (IOException e) {
			e.printStackTrace();

			return null;
		}
	}

	private static void initCrcTable() {
		ResourceLoader2 loader = ResourceLoader2.getInstance();

		loader.crcTable = new long[256];

		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1L) == 1L) {
					c = 0xEDB88320L ^ (c >> 1);
				} else {
					c >>= 1;
				}
			}
			loader.crcTable[n] = c;
		}
	}
}
