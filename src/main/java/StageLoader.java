/*
 * Builds a stage from a stream: a short id, a row and column count, a raw byte block, then a
 * layers by rows by cols grid of cells made from ResourceLoader2's cell templates, each followed
 * by its short values. The stage id, when not negative, and the ids listed after the grid are
 * marked used in ResourceLoader2.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class StageLoader implements ResourceLoader {
	private short stageId;
	
	private byte[] data;

	public ResourceLoader load(DataInputStream dis, int len, ResourceLoader currentEntry) {
		StageLoader s  = null;

		try {
		    s = new StageLoader();
		s.readStage(dis);

		// The trailing id count is one unsigned byte; each short that follows is marked used. On
		// IOException the partly read stage is still returned.
		int size = dis.read();
		for(int i = 0; i < size; i++)
		    ResourceLoader2.getInstance().markUsed(TextUtils.readShort(dis));
		}
		catch(IOException e) {
			System.out.println("Stage create exception:");
			e.printStackTrace();
		}

		return s;
	}

	public Cell[][][] tiles;

	public void readStage(DataInputStream dis) throws IOException {
		ResourceLoader2 loader = ResourceLoader2.getInstance();

		stageId = TextUtils.readShort(dis);
		if(stageId >= 0)
		    loader.markUsed(stageId);

		int rows = dis.read();
		int cols = dis.read();

		// The block length is a single byte, so the block holds at most 255 bytes.
		data = new byte[dis.read()];
		dis.read(data);

		int layers = dis.read();
		tiles = new Cell[layers][rows][cols];
	
		for(int x = 0; x < layers; x++) {
		    for(int y = 0; y < rows; y++) {
				for(int z = 0; z < cols; z++) {
				    int k = dis.read();

				    // 127 marks an empty cell
				    if(k != 127) {
						Cell cell = loader.cells[k].createCell();
						tiles[x][y][z] = cell;

						int count = cell.getValueCount();
						// The loop increments i before each setValue, which stores at i - 1, so
						// indexes 0 to count - 1 are filled in stream order.
						for(int i = 0; i < count; i++,cell.setValue(i - 1, TextUtils.readShort(dis)));
	    			}
				}
		    }
		}
	}
}
