/*
 * Starts the game: the first startApp creates the canvas, shows it and runs it on its own thread,
 * and later calls only show it again. pauseApp pauses only while pauseThreshold is not positive.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class flightct extends MIDlet {
    public static FlightCanvas game;
    public static Display display;

    public final void startApp() {
        if (game == null) {
            display = Display.getDisplay(this);
            game = new FlightCanvas(this, display);
            display.setCurrent(game);
            (new Thread(game)).start();
        } else {
            display = Display.getDisplay(this);
            display.setCurrent(game);
        }
    }

    public final void pauseApp() {
        if (FlightCanvas.pauseThreshold <= 0 && game != null) {
            FlightCanvas.pauseGame();
        }
    }

    public final void destroyApp(boolean flag) {
        if (game != null) {
            FlightCanvas.destroyGame();
        }
    }
}
