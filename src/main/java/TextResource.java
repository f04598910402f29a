/*
 * Reads a signed byte count, then that many strings through readUTF. load wraps this in a fresh
 * instance.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class TextResource implements ResourceLoader {
	private String[] strings;

	/**
	 * The instance is created before reading, so it is returned even when an IOException is thrown
	 * partway through.
	 */
	public ResourceLoader load(DataInputStream stream, int block, ResourceLoader resource) {
		TextResource result = null;
		try {
			result = new TextResource();
			result.loadFromStream(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void loadFromStream(DataInput stream) throws IOException {
		byte num = stream.readByte();
		// A count of 0 or below, which includes byte values over 127, leaves strings null.
		if (num > 0) {
			try {
				strings = new String[num];
				for (int i = 0; i < num; i++) {
					strings[i] = stream.readUTF();
				}
			} catch (Exception e) {
				System.out.println("TextResource loadFromStream exception:");
				e.printStackTrace();
			}
		} else {
			System.out.println("TextResource loadFromStream error: text num is zero.");
		}
	}

	public String[] getStrings() {
		return strings;
	}
}
