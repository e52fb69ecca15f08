/*
 * Entry point that, on the first startApp only, builds the single GameScreen, starts its loop
 * through showNotify and makes it the current display; later calls to startApp do nothing.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet
{
  private static Display display = null;
  public static MainMIDlet instance = null;
  
    protected void destroyApp(boolean unconditional)
    {
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
    {
      if (instance == null)
      {
        display = Display.getDisplay(this);
        instance = this;
        GameScreen gs;
        GameScreen.instance = gs = new GameScreen();
        gs.showNotify();
        display.setCurrent(gs);
      }
    }
}
