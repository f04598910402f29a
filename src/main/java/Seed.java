/*
 * Passes each MIDlet lifecycle call to the shared GameScreen2 state: start with this MIDlet, pause
 * and quit.
 */
import javax.microedition.midlet.MIDlet;

public class Seed extends MIDlet {
	public void startApp() {
		GameScreen2.getSharedState().start(this);
	}
    
	public void pauseApp() {
		GameScreen2.getSharedState().pause();       
	}
    
	public void destroyApp(boolean unconditional) {
		GameScreen2.getSharedState().quit();       
	}
}
