/*
 * Runs the game through the MIDlet lifecycle: startApp starts the canvas loop and shows the
 * canvas, pauseApp stops the loop, and destroyApp ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public Display display = null;
    private GameCanvas gameCanvas = null;

    @Override
    protected void startApp() {
        display = Display.getDisplay(this);
        try {
            // The canvas is built only on the first start, so a resume after pauseApp restarts the
            // loop of the same canvas.
            if (gameCanvas == null) {
                gameCanvas = new GameCanvas(this);
            }
            gameCanvas.startLoop();
            display.setCurrent(gameCanvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void pauseApp() {
        gameCanvas.stopLoop();
    }

    @Override
    protected void destroyApp(boolean unconditional) {
        exitMIDlet();
    }

    public final void exitMIDlet() {
        notifyDestroyed();
    }
}
