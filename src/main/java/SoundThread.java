/*
 * The sound worker that FlightCanvas.startSoundThread runs on its own thread: run() is the canvas'
 * sound loop (soundLoop), which pauseSoundThread and resumeSoundThread park and release. The
 * loop's state is static in the canvas, so the worker keeps nothing of its own.
 */
public final class SoundThread implements Runnable {

    public SoundThread(FlightCanvas canvas) {
    }

    public final void run() {
        FlightCanvas.soundLoop();
    }
}
