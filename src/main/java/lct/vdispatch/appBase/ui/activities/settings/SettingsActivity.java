/*
 * Binds three switches to the shared AppSettings: auto-resume, speaking text messages aloud, and
 * always showing a dialog for text messages. Each switch change writes its setting and then
 * reloads all three switches from the settings. The speech and dialog options are coupled, so
 * switching either one off switches the other on. The mIgnoreViewsChanges flag stops the
 * setChecked calls made during that reload from calling back into the handlers. createIntent
 * builds the launch intent and puts the driver's id in the "driver.id" extra.
 */
package lct.vdispatch.appBase.ui.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.BaseActivity;

/**
 * <termasdoc>This class describes the settings activity.</termasdoc>
 */
public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private final AppSettings mAppSettings = AppSettings.getInstance();

    private Switch mSwitchAutoResume;
    private Switch mSwitchEnableTextToSpeech;
    private Switch mSwitchAlwaysShowDialog;

    /**
     * This flag is true only while a change is being handled, so the reload's setChecked calls
     * cannot start a second handler.
     */
    private boolean mIgnoreViewsChanges;

    public static Intent createIntent(Context context, DriverDetails driverDetails) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("driver.id", driverDetails.getId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        mSwitchAutoResume = findViewById(R.id.switchAutoResume);
        mSwitchEnableTextToSpeech = findViewById(R.id.switchEnableTextToSpeech);
        mSwitchAlwaysShowDialog = findViewById(R.id.switchAlwaysShowDialog);

        mSwitchAutoResume.setOnCheckedChangeListener(this);
        mSwitchEnableTextToSpeech.setOnCheckedChangeListener(this);
        mSwitchAlwaysShowDialog.setOnCheckedChangeListener(this);

        updateToViews();
    }

    private void updateToViews() {
        mSwitchAutoResume.setChecked(mAppSettings.isAutoResumeEnabled());
        mSwitchEnableTextToSpeech.setChecked(mAppSettings.isSpeakTextMessageEnabled());
        mSwitchAlwaysShowDialog.setChecked(mAppSettings.isAlwaysShowDialogForTextMessage());
    }

    @Override
    protected void onDestroy() {
        // All three switches are assigned together in onCreate, so checking one of them is enough
        // to know the listeners were attached and can be detached.
        if (mSwitchAutoResume != null) {
            mSwitchAutoResume.setOnCheckedChangeListener(null);
            mSwitchEnableTextToSpeech.setOnCheckedChangeListener(null);
            mSwitchAlwaysShowDialog.setOnCheckedChangeListener(null);
        }

        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mIgnoreViewsChanges) {
            return;
        }

        // The finally block clears the flag even if a settings call throws, so later user changes
        // are still handled.
        try {
            mIgnoreViewsChanges = true;

            if (buttonView == mSwitchAutoResume) {
                onSwitchAutoResumeChanged(isChecked);
            } else if (buttonView == mSwitchEnableTextToSpeech) {
                onSwitchEnableTextToSpeech(isChecked);
            } else if (buttonView == mSwitchAlwaysShowDialog) {
                onSwitchAlwaysShowDialogChanged(isChecked);
            }
        } finally {
            mIgnoreViewsChanges = false;
        }
    }

    /**
     * For example, switching the dialog off stores false for the dialog and true for speech; the
     * reload then checks the speech switch, and the flag suppresses that callback.
     */
    private void onSwitchAlwaysShowDialogChanged(boolean value) {
        mAppSettings.setAlwaysShowDialogForTextMessage(value);

        if (!value) {
            mAppSettings.setSpeakTextMessageEnabled(true);
        }

        updateToViews();
    }

    /**
     * This is the reverse of the dialog coupling: turning speech off forces the dialog on, so at
     * least one of the two options is on after this change.
     */
    private void onSwitchEnableTextToSpeech(boolean value) {
        mAppSettings.setSpeakTextMessageEnabled(value);

        if (!value) {
            mAppSettings.setAlwaysShowDialogForTextMessage(true);
        }

        updateToViews();
    }

    private void onSwitchAutoResumeChanged(boolean value) {
        mAppSettings.setAutoResumeEnabled(value);
        updateToViews();
    }
}
