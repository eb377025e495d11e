/*
 * Takes the one thing the canvas needs from the host before input starts: the orientation of the
 * screen that the host gives the full-screen canvas. A screen at least as wide as it is tall sets
 * FlightCanvas.inputMode to 1, so isKeyPressed and isKeyRepeated test their landscape masks; a
 * taller one sets 0, the portrait masks. The layout itself stays the fixed 176 x 220, so nothing
 * else depends on the size, and the canvas keeps no reference to this object.
 */
public final class CanvasSetup {

    public CanvasSetup(FlightCanvas canvas) {
        if (canvas.getWidth() - canvas.getHeight() < 0) {
            FlightCanvas.inputMode = 0;
        } else {
            FlightCanvas.inputMode = 1;
        }
    }
}
