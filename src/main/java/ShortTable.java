/*
 * Reads a short table: one unsigned byte each for rows and columns, then the values row by row via
 * TextUtils.readShort.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 用来加载和组织一个二维short数组
 *
 */
public class ShortTable implements ResourceLoader {
	private short[][] data;
	
	public ResourceLoader load(DataInputStream dis, int size, ResourceLoader resource) {
		ShortTable object = null;
		// The size and old resource arguments go unused; an IOException is printed and the partly
		// filled table still returned.
		try {
			object = new ShortTable();
			object.readData(dis);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return object;
	}

	public void readData(DataInputStream dis) throws IOException {
		int nRow = dis.read();
		int nCol = dis.read();
		
		data = new short[nRow][nCol];
		for(int i = 0; i < nRow; i++) {
			for(int j = 0; j < nCol; j++) {
				data[i][j] = TextUtils.readShort(dis);
			}
		}
	}

	public short[][] getData() {
		return data;
	}
}
