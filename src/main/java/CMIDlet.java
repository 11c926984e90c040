/*
 * Creates the game canvas on first start, shows it and runs it on a new thread; later starts
 * resume it, pausing pauses it, and destroy pauses sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
  static CMIDlet instance;
  private static GameCanvas canvas = null;

  public CMIDlet() {
    instance = this;
  }

  public void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      canvas.resumeGame();
    }
  }

  public void pauseApp() {
    canvas.pauseGame();
  }

  public void destroyApp(boolean unconditional) {
    SoundManager.pause();
  }
}
