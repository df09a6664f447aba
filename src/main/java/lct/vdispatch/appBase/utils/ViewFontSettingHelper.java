/*
 * Applies the app's font size delta to a fixed set of views. The constructor records each
 * TextView's starting size in pixels, and updateFontSize sets each view to that recorded size plus
 * the current delta, so repeated calls do not add up.
 */
package lct.vdispatch.appBase.utils;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import lct.vdispatch.appBase.busServices.AppSettings;

public class ViewFontSettingHelper {

    private final View[] mViews;
    private final float[] mTextSizes;
    private AppSettings mAppSetting = AppSettings.getInstance();
    /**
     * Starts at 0, so the constructor's call leaves sizes untouched when the delta is already 0.
     */
    private int mLastDelta;

    public ViewFontSettingHelper(View... views) {
        mViews = views;
        mTextSizes = new float[mViews.length];
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (v instanceof TextView) {
                mTextSizes[i] = ((TextView) v).getTextSize();
            }
        }
        updateFontSize();
    }

    public void updateFontSize() {
        int delta = mAppSetting.getFontSizeDelta();
        // Skips the work when the delta is the same as the last one applied.
        if (delta == mLastDelta) return;
        mLastDelta = delta;
        for (int i = 0; i < mViews.length; i++) {
            View v = mViews[i];
            if (v instanceof TextView) {
                float textSize = mTextSizes[i];
                // For example, a 42px starting size with a delta of 4 becomes 46px. Non-text views
                // keep a recorded 0 and are skipped.
                textSize += delta;
                ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }
}
