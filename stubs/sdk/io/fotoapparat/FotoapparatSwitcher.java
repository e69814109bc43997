// Stand-in for Fotoapparat 1.x (io.fotoapparat.FotoapparatSwitcher): keeps one of several Fotoapparat instances current and moves
// the running state over when switching.
package io.fotoapparat;

public class FotoapparatSwitcher {
    private Fotoapparat current;
    private boolean started;

    private FotoapparatSwitcher(Fotoapparat fotoapparat) {
        current = fotoapparat;
    }

    public static FotoapparatSwitcher withDefault(Fotoapparat fotoapparat) {
        return new FotoapparatSwitcher(fotoapparat);
    }

    public void start() {
        current.start();
        started = true;
    }

    public void stop() {
        current.stop();
        started = false;
    }

    public void switchTo(Fotoapparat fotoapparat) {
        if (started) {
            current.stop();
            fotoapparat.start();
        }
        current = fotoapparat;
    }

    public Fotoapparat getCurrentFotoapparat() {
        return current;
    }
}
