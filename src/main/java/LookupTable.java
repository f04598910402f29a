/*
 * Loads an int table with any number of dimensions from a stream and indexes it by a cell's
 * per-dimension values.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class LookupTable {
	private short[] dimensions;
	private int[] values;

	public void load(DataInputStream stream) throws IOException {
		dimensions = new short[stream.read()];
		for (int i = 0; i < dimensions.length; i++) {
			dimensions[i] = TextUtils.readShort(stream);
		}
		values = new int[TextUtils.readShort(stream)];
		for (int i = 0; i < values.length; i++) {
			short part1 = TextUtils.readCompactShort(stream);
			short part2 = TextUtils.readCompactShort(stream);
			// The first compact short becomes the high half. Masking the second with 0xFFFF stops
			// its sign bits from filling the high half.
			values[i] = part1 << 16 | part2 & 0xFFFF;
		}
	}

	public int lookup(Cell cell) {
		int index = 0;
		for (int i = 0; i < dimensions.length; i++) {
			// The index is row-major. With dimensions {3, 4} and values (2, 1), it is 2 * 4 + 1 =
			// 9.
			index = index * dimensions[i] + cell.getValue(i);
		}
		return values[index];
	}
}
