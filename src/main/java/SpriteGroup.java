/*
 * Holds a list of frames, each an ItemList read from a stream, and answers duration, value and
 * draw requests by frame index. Indices wrap modulo the frame count, and on a group with no frames
 * the getters return 0 and drawFrame draws nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SpriteGroup implements ResourceLoader {

    public ItemList[] frames;

    public ResourceLoader load(DataInputStream dis, int size, ResourceLoader r) {
		SpriteGroup s = null;

		try {
		    s = new SpriteGroup();
		    s.readFrames(dis);
		    return s;
		}
		catch(IOException e) {
		    e.printStackTrace();
		}

		return null;
    }

    public void readFrames(DataInputStream dis) throws IOException {
		// read returns one unsigned byte, 0 to 255, or -1 at end of stream; 0 or -1 leaves frames
		// null.
		int len = dis.read();

		if(len > 0) {
		    frames = new ItemList[len];

		    for(int i = 0; i < len; i++) {
				ItemList frame = new ItemList();
				frame.readItems(dis);
				frames[i] = frame;
		    }
		}
	}

	public int getFrameDuration(int i) {
		// A negative index is refused rather than wrapped, since % would keep it negative.
		if(frames == null || i < 0 || frames.length == 0)
		    return 0;

		// Wrapping example: with 5 frames, index 7 reads frame 2.
		i %= frames.length;
		return frames[i].getCount();
	}
	
	public int getFrameCount() {
		if(frames == null)
		    return 0;

		return frames.length;
	}

	public int getFrameValue(int i, int item, int edge) {
		if(frames == null || i < 0 || frames.length == 0)
		    return 0;

		i %= frames.length;
		return frames[i].getValueAt(item, edge);
	}
	
	public void drawFrame(Graphics g, int i, int item, int x, int y) {
		if(frames == null || i < 0 || frames.length == 0)
		    return;

		i %= frames.length;

		frames[i].drawItem(g, item, x, y);
	}
}
