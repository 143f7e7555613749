/*
 * Starts the game: the canvas is created and shown on the first startApp, pauses set a static
 * flag, and destroyApp drops the game thread reference and the canvas before notifying the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	public Midlet midlet;
	public static boolean onPause;
	public static Display display;
	private CubeGameCanvas gameScreen = null;

	public Midlet()
	{
		midlet = this;
		display = Display.getDisplay(this);
	}

	public void startApp()
	{
		onPause = false;

		// startApp also runs on resume, and the existing canvas is kept then.
		if (this.gameScreen == null)
		{
			gameScreen = new CubeGameCanvas(midlet);
			display.setCurrent(gameScreen);
			gameScreen.start();
		}
	}
    
	public void pauseApp()
	{
		onPause = true;
	}
    
	public void destroyApp(boolean unconditional)
	{
		try
		{
			if (CubeGameCanvas.gameThread != null)
				CubeGameCanvas.gameThread = null;
    		
			gameScreen = null;

			System.gc();
		}
		catch (Exception e) {}
        
		notifyDestroyed();
		System.out.println("destroyApp()");
	}

	public final void closeApp()
	{
		System.out.println("fnClose()");
		destroyApp(true);
	}
}
