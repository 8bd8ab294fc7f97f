import javax.microedition.midlet.MIDlet;

/**
Main class of the MIDlet<br/>
MIDlet startup occurs here, and quitApp/pauseApp messages are handled here.
**/

public class Main extends MIDlet
{
	public static Main instance;
	private Engine engine;
	
	public Main()
	{
		instance = this;
		// The engine is built here, not in startApp, so startApp does nothing.
		engine = new Engine( this );
	}

	protected void startApp()
	{
	}

	protected void pauseApp()
	{
		if (engine!=null)
			Engine.handleEvent = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		// Save slot 0 is written before the loop is told to stop.
		Engine.saveRMS( 0 );
		Engine.running = false;
	}
}
