/*
 * Entry point of the app. It keeps static references so Exit can reach it, shows one GameCanvas on
 * first start, and on pauseApp pauses the running scene when one of three game screens is active.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet 
{
	public static GameMIDlet sGameMIDlet;
	public static GameCanvas sGameCanvas;
	public static boolean sPaused = false;
	private boolean firstStart = true;
	
	public GameMIDlet() 
	{
		sGameMIDlet = this;
	}

	public void startApp() 
	{
		if (firstStart)
		{
			// startApp() may be called again when the app is resumed;
			// the GameCanvas is created only once.
			firstStart = false;
			sGameCanvas = new GameCanvas();
			Display.getDisplay(sGameMIDlet).setCurrent(sGameCanvas);
		}
	}

	public void pauseApp() 
	{
		if (sGameCanvas != null)
		{
			if (GameEngine.screenId == 67108864 || GameEngine.screenId == 134217728
					|| GameEngine.screenId == 33554432) 
			{
				if (!sGameCanvas.game.currentScene.paused) 
				{
					sGameCanvas.game.currentScene.pauseGame();
				}
			}
		}
	}

	public void destroyApp(boolean unconditional) 
	{
		sGameCanvas = null;
		notifyDestroyed();
	}
	
	/**
	 * Static route for the canvas loop to end the app through destroyApp.
	 */
	public static void Exit() 
	{
		sGameMIDlet.destroyApp(false);
	}
}
