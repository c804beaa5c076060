package sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

/**
 * Turns accelerometer readings into the device's rotation in degrees (0 upright, 90 turned right,
 * 180 upside down, 270 turned left) and sends it as message 23 with the angle in arg1. A device
 * lying flat gives -1.
 */
public class OrientationSensorListener implements SensorEventListener {

    public static final int MSG_ORIENTATION = 23;
    private static final int UNKNOWN = -1;

    private final Handler handler;

    public OrientationSensorListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = -event.values[0];
        float y = -event.values[1];
        float z = -event.values[2];
        int orientation = UNKNOWN;
        // Only when gravity lies mostly in the screen plane is the angle meaningful.
        if ((x * x + y * y) * 4 >= z * z) {
            double angle = Math.toDegrees(Math.atan2(-y, x));
            orientation = (int) ((90 - Math.round(angle)) % 360 + 360) % 360;
        }
        if (handler != null) {
            handler.obtainMessage(MSG_ORIENTATION, orientation, 0).sendToTarget();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
