/**
 * A key into a sprite table: the TileLayer looks a drawn cell up by its table index and its values.
 */
public interface Cell {
	Cell createCell();

	int getTableIndex();

	int getValueCount();

	int getValue(int index);

	void setValue(int index, int value);
}
