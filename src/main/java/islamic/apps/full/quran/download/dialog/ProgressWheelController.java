package islamic.apps.full.quran.download.dialog;

import android.content.Context;

import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * Keeps the progress type's wheel spinning with a bar of 4 dp.
 */
public class ProgressWheelController {

    private final int barWidth;

    public ProgressWheelController(Context context) {
        barWidth = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    public void setWheel(ProgressWheel wheel) {
        wheel.setBarWidth(barWidth);
        wheel.spin();
    }
}
