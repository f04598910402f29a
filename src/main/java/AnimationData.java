/*
 * Reads an enabled flag and then two frame lists from a stream, with both lists in the same
 * format. Each frame row starts with its id, followed by as many shorts as the size table gives
 * for that id.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class AnimationData {
	public boolean enabled;
	public short[][] primaryFrames;
	public short[][] secondaryFrames;

	public void load(DataInputStream stream, byte[] primarySize, byte[] secondarySize) throws IOException {
		enabled = (stream.read() > 0);
		primaryFrames = readFrames(stream, primarySize);
		secondaryFrames = readFrames(stream, secondarySize);
	}

	private short[][] readFrames(DataInputStream stream, byte[] sizes) throws IOException {
		short[][] result = new short[stream.read()][];
		for (int i = 0; i < result.length; i++) {
			int id = stream.read();
			// If the size table holds 2 for id 5, the row is {5, s1, s2}, with a length of 3.
			int length = sizes[id] + 1;
			result[i] = new short[length];
			result[i][0] = (short)id;
			for (int j = 1; j < length; j++) {
				result[i][j] = TextUtils.readShort(stream);
			}
		}
		return result;
	}
}
