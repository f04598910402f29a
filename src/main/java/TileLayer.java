import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TileLayer implements ResourceLoader {

    private LookupTable[] tileSets;

    public ResourceLoader load(DataInputStream dis, int size, ResourceLoader r) {
		try {
		    // A short count of tables is read, then each table in turn. On failure this layer is
		    // returned with the tables read so far.
		    tileSets = new LookupTable[TextUtils.readShort(dis)];
		    for(int i = 0; i < tileSets.length; i++) {
				LookupTable tileSet = new LookupTable();
				tileSet.load(dis);

				tileSets[i] = tileSet;
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		return this;
    }

    /**
     * The item argument picks the part drawn within the looked-up frame.
     */
    public void draw(Graphics g, int item, int x, int y,
        int tableId, Cell cell) {
		// high 16 bits: resource id, low 16 bits: frame index
		int index = tileSets[tableId].lookup(cell);
		((SpriteGroup) ResourceLoader2.getInstance()
			.getResource((short) (index >>> 16)))
		    				    .drawFrame(g, (short) (index & 0xffff),
					       				item, x, y);
    }

    public int getTileIndex(Cell cell) {
		int index = cell.getTableIndex();
		int tileIndex = tileSets[index].lookup(cell);

		// The frame half is masked, so the result equals the lookup value.
		return ((short) (tileIndex >>> 16) << 16) 
			| (tileIndex & 0xffff);
    }
}
