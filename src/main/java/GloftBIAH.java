/*
 * MIDlet entry point that creates one shared GameCanvas on first start, seeds its static state and
 * runs it on its own thread, and on later starts only resumes it; destroy stops sound, saves
 * settings and may open a pending URL.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftBIAH extends MIDlet{
    
    private static GameCanvas gameCanvas = null;
    static GloftBIAH midlet = null;
    
  
    public GloftBIAH()
    {
    }
    
    public void startApp()
    {
        // A null canvas means a first launch; otherwise this call is a resume and only showNotify
        // runs.
        if(gameCanvas == null)
        {
        gameCanvas = new GameCanvas();    
        midlet = this;
        GameCanvas.midlet = this;
        gameCanvas.setFullScreenMode(true);
        if(GameCanvas.levelLoading)
        {
            GameCanvas.levelLoading = false;
        }
        GameCanvas.saveSettings(false);
        System.currentTimeMillis();
        GameCanvas.frameCounter = 0;
        GameCanvas.menuCursor = 0;
        GameCanvas.changeGameState(0);
        new Thread(gameCanvas).start();    
        }
        else 
            gameCanvas.showNotify();
        // Runs on both paths, so the canvas is shown again after a resume.
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    public void pauseApp()
    {
        gameCanvas.hideNotify();
    }
    
    public void destroyApp(boolean unconditional)
    {
        try
        {
            GameCanvas.gameState = -1;
            GameCanvas.stopSound();
            GameCanvas.saveSettings(true);
            gameCanvas = null;
            // open the pending link, if any, before exiting
            if(Config.nextUrl != null)
            {
                try
	        {
	        	// A failed request is caught here, so notifyDestroyed still runs.
	        	midlet.platformRequest(Config.nextUrl);
	        }
	        catch (Exception e)
	        {
		}
            }
            notifyDestroyed();
        }
        catch(Exception e)
        {
        }
    }
    
 
}
