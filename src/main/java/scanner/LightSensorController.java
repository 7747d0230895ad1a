/*
 * Turns the camera torch on in the dark and off in bright light, based on light-sensor readings.
 * start registers this listener with the default light sensor and stop unregisters it. Each
 * reading becomes a torch change posted through a Handler, so setTorch runs on the thread that
 * built the controller.
 */
package scanner;

import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Controls the torch from ambient light, but only while auto torch is enabled in CameraSettings.
 */
public final class LightSensorController implements SensorEventListener {

    private Context context;
    private Sensor lightSensor;
    private CameraManager cameraManager;
    private Handler handler;
    private CameraSettings cameraSettings;

    public LightSensorController(Context context, CameraManager cameraManager, CameraSettings cameraSettings) {
        this.context = context;
        this.cameraManager = cameraManager;
        this.cameraSettings = cameraSettings;
        // The no-argument Handler binds to the constructing thread's Looper, so the constructor
        // must run on a thread that has one.
        handler = new Handler();
    }

    private void dispatchState(boolean on) {
        cameraManager.setTorch(on);
    }

    private void postState(boolean on) {
        handler.post(() -> dispatchState(on));
    }

    public void start() {
        if (cameraSettings.isAutoTorchEnabled()) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null) {
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void stop() {
        // A null sensor means start found none or never registered, so there is nothing to remove.
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float ambientLightStrength = event.values[0];
        // With no camera manager, readings are ignored.
        if (cameraManager != null) {
            // Readings between 45 and 450 lux change nothing, so once turned on at 40 lux the
            // torch stays on until a reading reaches 450; every reading of 45 or below posts
            // another setTorch(true).
            if (ambientLightStrength <= 45.0f) {
                // Dark
                postState(true);
            } else if (ambientLightStrength >= 450.0f) {
                // Bright enough
                postState(false);
            }
        }
    }
}
