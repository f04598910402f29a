/*
 * Loadable resource that reports its size and draws itself with a transform.
 */
import javax.microedition.lcdui.Graphics;

public interface Drawable extends ResourceLoader {
	
	public int getWidth();
	
	public int getHeight();
	
	public void draw(Graphics g, int x, int y, int transform);
}
