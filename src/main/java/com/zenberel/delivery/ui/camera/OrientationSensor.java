/*
 * Turns accelerometer readings into a portrait or landscape value and tells the listeners in
 * orientationObserver only when that value flips. resume registers for accelerometer events and
 * pause unregisters them, so callers should pair the two with their own lifecycle. The latest
 * x-axis reading is kept as angle.
 */
package com.zenberel.delivery.ui.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zenberel.utils.Observer;

public class OrientationSensor {
    public interface OnOrientationChangedListener {
        void onOrientationChanged(Orientation orientation);
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    private Observer<OnOrientationChangedListener> orientationObserver = new Observer<>();
    private Orientation orientation;
    /**
     * The raw x-axis acceleration in m/s², not an angle in degrees.
     */
    private float angle;

    private Context context;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;

    public OrientationSensor(Context context) {
        this.context = context;

        orientation = Orientation.PORTRAIT;
        angle = 0.f;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                angle = event.values[0];

                // Landscape needs |y| below 4.5 and |x| above 3. A phone on its side (x about 9.8,
                // y about 0) is landscape; held upright (y about 9.8) it is portrait; lying flat
                // (x and y near 0) it falls to the portrait branch.
                if (event.values[1] < 4.5 && event.values[1] > -4.5 && Math.abs(event.values[0]) > 3.f) {
                    // Only a change of value calls setOrientation, so listeners are not fired on
                    // every event.
                    if (getOrientation() == Orientation.PORTRAIT) {
                        OrientationSensor.this.setOrientation(Orientation.LANDSCAPE);
                    }
                } else {
                    if (getOrientation() == Orientation.LANDSCAPE) {
                        OrientationSensor.this.setOrientation(Orientation.PORTRAIT);
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Listeners are called inside the sensor callback, in the order the Observer returns them.
     */
    private void setOrientation(Orientation orientation) {
        this.orientation = orientation;

        for (OnOrientationChangedListener listener : orientationObserver.getListeners()) {
            listener.onOrientationChanged(orientation);
        }
    }

    public Observer<OnOrientationChangedListener> getOrientationObserver() {
        return orientationObserver;
    }

    public void resume() {
        sensorManager.registerListener(
                sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
        );
    }

    public void pause() {
        sensorManager.unregisterListener(sensorListener);
    }
}
