package wheel;

import com.ralvivo.pad.android.timepop.WheelView;

/**
 * Told each time the wheel's current item changes.
 */
public interface OnWheelChangeListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
