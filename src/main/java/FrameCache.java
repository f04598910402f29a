/*
 * Loads frame tables from resource files into maps keyed by index. loadFrames fills a static map
 * from a shared file on its first call and an instance map from a numbered file on each call;
 * getFrames checks the static map first, so a shared entry wins over a numbered one with the same
 * index. Call loadFrames before getFrames, as the static map starts null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class FrameCache {
	public FrameCache() {
	}
	
	private Hashtable cache = new Hashtable();
	private static Hashtable sharedCache;
	
	public byte[][] getFrames(int index) {
		byte[][] data = (byte[][])sharedCache.get(new Integer(index));
		if (data == null) {
			data = (byte[][])cache.get(new Integer(index));
		}
		
		return data;
	}
	
	public void loadFrames(int frameNum) {
		String fn = "";
		if (sharedCache == null) {
			fn = "ipub.ftg";
			sharedCache = new Hashtable();
			readFrameFile(fn, sharedCache);
		}
		
		fn = "i" + frameNum + ".ftg";
		readFrameFile(fn, cache);
	}
	
	private void readFrameFile(String filename, Hashtable map) {

		
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(GameScreen2.getSharedState().getMidlet().getClass().getResourceAsStream(filename));
			int temp = stream.readByte();
			int outerCount = 0;
			
			temp = stream.readByte();
			
			int index;
		    // Each record is a count byte, an index byte and count groups of five bytes, until the
		    // stream ends; count 2 with index 0x81 stores 10 bytes under 129.
		    while ((outerCount = stream.read()) != -1) {
		    	index = 0xff & stream.readByte();
		    	byte[][] data = new byte[outerCount][5];
		    	for (int j = 0; j < data.length; j++) {
		    		byte a = stream.readByte();
			    	byte b = stream.readByte();
			    	byte c = stream.readByte();
			    	byte d = stream.readByte();
			    	byte duration = stream.readByte();
			    	data[j][0] = a;
			    	data[j][1] = b;
			    	data[j][2] = c;
			    	data[j][3] = d;
			    	data[j][4] = duration;
		    	}

		    	map.put(new Integer(index), data);
		    }

		    stream.close();
		    GameScreen2.getSharedState().log("read " + filename + " is succeed!");
		} catch (IOException ex) {
			GameScreen2.getSharedState().log(filename + " error!");
			ex.printStackTrace();
		}
	}
}
