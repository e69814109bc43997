// Stand-in for Fotoapparat 1.x (io.fotoapparat.log.Logger): receives the camera's log lines.
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
