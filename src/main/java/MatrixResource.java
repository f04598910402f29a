/*
 * Reads a rows-by-cols grid of ints, then the rest through SpriteGroup's readFrames. load returns
 * a fresh instance, or null if reading fails.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class MatrixResource extends SpriteGroup {
	private int[][] matrix;

	public ResourceLoader load(DataInputStream stream, int block, ResourceLoader resource) {
		try {
			MatrixResource result = new MatrixResource();
			result.readFrames(stream);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void readFrames(DataInputStream stream) throws IOException {
		byte rows = stream.readByte();
		byte cols = stream.readByte();
		matrix = new int[rows][cols];
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				matrix[i][j] = stream.readInt();
			}
		}
		// The grid comes first in the stream, so it must be read before the sprite data.
		super.readFrames(stream);
	}
}
