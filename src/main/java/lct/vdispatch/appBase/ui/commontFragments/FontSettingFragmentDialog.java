/*
 * Shows a bottom-anchored dialog for adjusting the font size delta held in the shared AppSettings,
 * through a seek bar and increase, decrease and reset buttons. The bar's progress is the delta
 * offset by mHalfMax, so each control converts between the two before writing the setting. Every
 * change ends with updateResetButtonState, which enables reset only while the delta is nonzero.
 * onDismiss detaches the button listeners.
 */
package lct.vdispatch.appBase.ui.commontFragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;
import lct.vdispatch.appBase.utils.Utils;

public class FontSettingFragmentDialog extends BaseDialogFragment {

  private View mBtnIncrease;
  private View mBtnDecrease;
  private View mBtnReset;
  private SeekBar mSeekBar;

  /**
   * The bar runs from 0 to mMax, and its midpoint mHalfMax means a delta of 0. For example, 61 px
   * gives mHalfMax 30 and mMax 60.
   */
  private final int mHalfMax =
      Utils.convertSpToPixels(30, App.getAppContext()) / 2;
  private final int mMax = mHalfMax * 2;
  private AppSettings mAppSettings = AppSettings.getInstance();

  @Override
  protected Dialog createDialog(Bundle savedInstanceState) {

    final View customView = LayoutInflater.from(getActivity()).inflate(R.layout.font_size_setting_dialog, null);

    mBtnIncrease = customView.findViewById(R.id.btnIncrease);
    mBtnDecrease = customView.findViewById(R.id.btnDecrease);
    mBtnReset = customView.findViewById(R.id.btnReset);
    mSeekBar = customView.findViewById(R.id.seek_bar);

    // Offsetting by mHalfMax maps the stored delta onto the bar: with mHalfMax 30, a delta of -2
    // puts the thumb at 28.
    mSeekBar.setMax(mMax);
    mSeekBar.setProgress(mHalfMax + mAppSettings.getFontSizeDelta());

    updateResetButtonState();

    mBtnDecrease.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads the current setting rather than the bar, then moves the thumb. setProgress from
        // code reports fromUser false, so the seek bar listener does not write the setting a
        // second time.
        int curDelta = mAppSettings.getFontSizeDelta() - 1;
        mSeekBar.setProgress(mHalfMax + curDelta);
        mAppSettings.setFontSizeDelta(curDelta, true);
        updateResetButtonState();
      }
    });

    mBtnIncrease.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int curDelta = mAppSettings.getFontSizeDelta() + 1;
        mSeekBar.setProgress(mHalfMax + curDelta);
        mAppSettings.setFontSizeDelta(curDelta, true);
        updateResetButtonState();
      }
    });

    mBtnReset.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mSeekBar.setProgress(mHalfMax);
        mAppSettings.setFontSizeDelta(0, true);
        updateResetButtonState();
      }
    });

    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // True between the start and stop of a drag. While it is set, progress changes write the
      // delta with false as the second argument, and on release the final value is written again
      // with true.
      private boolean mIsTrackingTouch = false;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // Converts progress back to a delta: progress 35 with mHalfMax 30 gives 5.
          final int nextDelta = seekBar.getProgress() - mHalfMax;
          mAppSettings.setFontSizeDelta(nextDelta, !mIsTrackingTouch);
          updateResetButtonState();
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        mIsTrackingTouch = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        mIsTrackingTouch = false;
        mAppSettings.setFontSizeDelta(seekBar.getProgress() - mHalfMax, true);
      }
    });


    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
        .customView(customView, false)
        .showListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            FontSettingFragmentDialog.this.updateWindow((MaterialDialog) dialog);
          }
        })
        .build();

    // Applied here and again from the show listener, so the bottom gravity, full width, zero dim
    // and transparent background are set both before and after the window is shown.
    updateWindow(dialog);

    dialog.show();
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // mBtnReset is null if createDialog never ran. The three buttons are assigned together, so
    // checking one covers all of them.
    if (mBtnReset != null) {
      mBtnReset.setOnClickListener(null);
      mBtnIncrease.setOnClickListener(null);
      mBtnDecrease.setOnClickListener(null);
    }
    super.onDismiss(dialog);
  }

  private void updateWindow(MaterialDialog dialog) {
    final Window window = dialog.getWindow();
    if (window != null) {
      window.setDimAmount(0);
      window.setGravity(Gravity.BOTTOM);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }

  private void updateResetButtonState() {
    mBtnReset.setEnabled(mAppSettings.getFontSizeDelta() != 0);
    // Dims the disabled reset button to 70% opacity.
    mBtnReset.setAlpha(mBtnReset.isEnabled() ? 1f : 0.7f);
  }
}
