/*
 * Parses an archive record made of two length-prefixed key byte arrays, a count-prefixed list of
 * AnimationData sections decoded with those keys, and a count-prefixed list of short ids that are
 * each flagged through markUsed on the shared ResourceLoader2.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ArchiveReader implements ResourceLoader {
	private AnimationData[] sections;

	public ResourceLoader load(DataInputStream stream, int len, ResourceLoader depend) {
		ArchiveReader result = null;
		try {
			byte[] key = new byte[stream.read()];
			stream.readFully(key);
			byte[] nameKey = new byte[stream.read()];
			stream.readFully(nameKey);
			// The reader exists before the sections are read, so an IOException after this point
			// returns a partly filled reader rather than null.
			result = new ArchiveReader();
			result.readSections(stream, key, nameKey);
			ResourceLoader2 loader = ResourceLoader2.getInstance();
			int n = stream.read();
			for (int i = 0; i < n; i++) {
				loader.markUsed(TextUtils.readShort(stream));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void readSections(DataInputStream stream, byte[] key, byte[] nameKey)
			throws IOException {
		int nSections = stream.read();

		sections = new AnimationData[nSections];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = new AnimationData();
			sections[i].load(stream, key, nameKey);
		}
	}
}
