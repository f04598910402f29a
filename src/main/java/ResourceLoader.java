/*
 * A contract for resources that are built from a stream by one load call.
 */
import java.io.DataInputStream;

public interface ResourceLoader {
	public ResourceLoader load(DataInputStream stream, int block, ResourceLoader resource);
}
