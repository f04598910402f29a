/*
 * Holds a list of sprite layers read from a stream: one count byte, then each layer loads itself
 * in turn. A count of 0, or end of stream (-1), leaves items null, and getCount, getValueAt and
 * drawItem then report 0 or draw nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ItemList {
	
    public SpriteLayer[] items;

    public void readItems(DataInputStream in) throws IOException {
        int num = in.read();

        if (num > 0) {
            items = new SpriteLayer[num];

            for (int i = 0; i < num; i++) {
                SpriteLayer ico = new SpriteLayer();
                ico.load(in);
                items[i] = ico;
            }
        }
    }

    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.length;
        }
    }

    /**
     * Unlike drawItem, this does not wrap i, so i must be below the item count.
     */
    public int getValueAt(int i, int edge) {
        if (items != null && items.length != 0) {
            return items[i].getExtent(edge);
        } else {
            return 0;
        }
    }

    public void drawItem(Graphics g,int i,int x,int y) {
        int itemI=i;
        if (items != null && items.length != 0) {
            // The index wraps: with 5 items, i=7 draws item 2.
            itemI = itemI % items.length;
        } else {
            return;
        }

        items[itemI].draw(g, x, y);
    }
}
