/*
 * Drives the game on a full-screen canvas with its own loop thread. Each tick the loop takes the
 * one buffered key press and passes it, with the held key, to the current screen. If that screen
 * names a next screen, the loop resets the old one and updates the new one. It then forces a
 * synchronous repaint that calls the current screen's render, and pads each frame to at least 33
 * ms. Key callbacks write the key under the object lock, and takePendingKey reads and clears it
 * under the same lock. stop() ends the loop, which then destroys the MIDlet.
 */
package main;

import app.util.UiUtils;
import game.GameState;
import app.screen.LogoScreen;
import app.screen.MenuScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable
{
  public static GameScreen instance = null;
  public static int tilesDrawn = 0;
  private boolean stopped = false;
  private int pendingKey = 0;
  public int lastKey = 0;
  private static Graphics graphics = null;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int halfScreenWidth = 0;
  public static int halfScreenHeight = 0;
  public static int width = 0;
  public static int height = 0;
  public static final int[][] regions
    = {{72, 80}, {71, 80}, {67, 80}, {80, 95}};

  
  /**
   * Goes back to 0 once it would pass 9999, so it stays within 0..9999.
   */
  private static int tickCounter = 0;
  
  private Thread gameThread = null;
  public MenuScreen currentState = null;

  public GameScreen()
  {
    setFullScreenMode(true);
    screenWidth = 240;
    screenHeight = 320;
    halfScreenWidth = screenWidth / 2;
    halfScreenHeight = screenHeight / 2;
    width = screenWidth;
    height = screenHeight;
  }
  
  protected final void paint(final Graphics g)
  {
    if (g.getFont() != UiUtils.defaultFont) g.setFont(UiUtils.defaultFont);
    graphics = g;
    currentState.render(graphics);
  }
  
  public final void run()
  {
    long time2;
    long time1 = 0;
    
    while (!stopped)
    {
		  time1 = System.currentTimeMillis();
    	try
    	{
    		if (++tickCounter > 9999) tickCounter = 0;
    		
        // Reading the key also clears it, so each press reaches the screen on one tick only, and 0
        // is passed when nothing was pressed since the last tick.
        int keyEvent = takePendingKey();
        currentState.onKeyPressed(keyEvent, lastKey);
        app.screen.MenuScreen next;
        if ((next = currentState.getNextScreen()) != null)
        {
          //释放当前screen
          currentState.reset();
          currentState.nextScreen = null;
          currentState = next;
          currentState.update();
        }
        repaintNow();
        time2 = System.currentTimeMillis();
    	}
			catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
			//每帧至少33毫秒，不足则延时
			if ((time2 = System.currentTimeMillis() - time1) < 33L)
			  UiUtils.sleep(33L - time2);
			else
				UiUtils.sleep(2L);
    }
    // Reached only after stop() ends the loop; notifyDestroyed then ends the MIDlet.
    MainMIDlet.instance.notifyDestroyed();
  }
  //接受普通按键0-9，左右键，取消键，确定键
  protected final synchronized void keyPressed(int key)
  {
  	//软键不做映射
    if (key != -6 && key != -7)
    {
      // Directional and fire actions become the keypad codes for 2, 4, 6, 8 and 5, so screens
      // handle one set of key codes.
      switch (getGameAction(key))
      {
        case Canvas.UP:    key = 50; break;
        case Canvas.LEFT:  key = 52; break;
        case Canvas.RIGHT: key = 54; break;
        case Canvas.DOWN:  key = 56; break;
        case Canvas.FIRE:  key = 53; break;
      }
    }
    // Only the latest press is kept, so two presses within one tick deliver just the second.
    pendingKey = key;
    lastKey = key;
  }

  protected final void keyReleased(int k)
  {
    // 0 means no key is held.
    lastKey = 0;
  }

  public final void repaintNow()
  {
  	repaint();
  	// serviceRepaints waits until paint has run, so the frame time includes rendering.
  	serviceRepaints();
  }
  
  public final void stop()
  {
    stopped = true;
  }

  protected final void showNotify()
  {
    //起动thread
    if (gameThread == null) {
      currentState = new LogoScreen();
      currentState.update();
      gameThread = new Thread(this);
      gameThread.start();
    }
    GameState.startMusic();
  }
  
  public final synchronized int takePendingKey()
  {
    int ret = pendingKey;
    pendingKey = 0;
    return ret;
  }
}
