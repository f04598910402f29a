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
     * The last coordinate argument is passed to drawFrame as its flip value.
     */
    public void draw(Graphics g, int x, int y, int z,
        int tableId, Cell cell) {
		// high 16 bits: resource id, low 16 bits: frame index
		int index = tileSets[tableId].lookup(cell);
		((SpriteGroup) ResourceLoader2.getInstance()
			.getResource((short) (index >>> 16)))
		    				    .drawFrame(g, (short) (index & 0xffff),
					       				x, y, z);
    }

    public int getTileIndex(Cell cell) {
		int index = cell.getTableIndex();
		int tileIndex = tileSets[index].lookup(cell);

		// The frame half is masked, so the result equals the lookup value.
		return ((short) (tileIndex >>> 16) << 16) 
			| (tileIndex & 0xffff);
    }
}
