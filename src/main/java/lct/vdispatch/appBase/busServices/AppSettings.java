/*
 * Keeps app settings for the whole process, backed by SharedPreferences. The constructor loads
 * every value into volatile fields. Setters skip unchanged values, then update the field and write
 * the preference. The location getters enforce a lower bound. loadFromDriver copies a driver's
 * location settings in, using the Configs defaults when a value is null. One shared instance is
 * created lazily by getInstance.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;
import android.content.SharedPreferences;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.messages.FontSizeSettingChangedMessage;

import org.greenrobot.eventbus.EventBus;

public class AppSettings {
    /**
     * These key strings are what is stored on disk; renaming them drops the values already saved.
     */
    private static final String K_CURRENT_DRIVER_ID = "k_0";

    private static final String K_AUTO_RESUME_ENABLED = "k_1";
    private static final String K_ALWAYS_SHOW_DIALOG = "k_2";
    private static final String K_SPEAK_TEXT_MESSAGE = "k_3";
    private static final String K_UPDATE_LOCATION_DURATION = "k_4";
    private static final String K_UPDATE_LOCATION_THRESHOLD_METERS = "k_5";
    private static final String K_FONT_SIZE_DELTA = "k_6";

    private static AppSettings sInstance;
    
    public static AppSettings getInstance() {
        if (sInstance == null) sInstance = new AppSettings();
        return sInstance;
    }
    
    private SharedPreferences mSharedPreferences;

    private volatile long mCurrentDriverId;
    private volatile boolean mAutoResumeEnabled;
    private volatile boolean mAlwaysShowDialogForTextMessage;
    private volatile boolean mSpeakTextMessageEnabled;
    private volatile long mUpdateLocationDuration;
    private volatile int mUpdateLocationThresholdMeters;
    private volatile int mFontSizeDelta;

    private AppSettings() {
        // Needs the App context, so getInstance must not be called before the application exists.
        mSharedPreferences = App.getAppContext().getApplicationContext().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
        mCurrentDriverId = mSharedPreferences.getLong(K_CURRENT_DRIVER_ID, 0L);
        mAutoResumeEnabled = mSharedPreferences.getBoolean(K_AUTO_RESUME_ENABLED, true);
        mAlwaysShowDialogForTextMessage = mSharedPreferences.getBoolean(K_ALWAYS_SHOW_DIALOG, true);
        mSpeakTextMessageEnabled = mSharedPreferences.getBoolean(K_SPEAK_TEXT_MESSAGE, false);

        mUpdateLocationDuration = mSharedPreferences.getLong(K_UPDATE_LOCATION_DURATION, Configs.LOCATION_DURATION);
        mUpdateLocationThresholdMeters = mSharedPreferences.getInt(K_UPDATE_LOCATION_THRESHOLD_METERS, Configs.LOCATION_MOVEMENT_THRESHOLD_IN_M);

        mFontSizeDelta = mSharedPreferences.getInt(K_FONT_SIZE_DELTA, 0);
    }

    public long getCurrentDriverId() {
        return mCurrentDriverId;
    }

    public void setCurrentDriverId(long id) {
        if (mCurrentDriverId == id) return;
        // The driver id is written with commit, which is synchronous, before the field changes;
        // the other setters update the field and write with apply, which is asynchronous.
        mSharedPreferences.edit().putLong(K_CURRENT_DRIVER_ID, id).commit();
        mCurrentDriverId = id;
    }

    public boolean isSpeakTextMessageEnabled() {
        return mSpeakTextMessageEnabled;
    }

    public void setSpeakTextMessageEnabled(boolean speakTextMessageEnabled) {
        if (mSpeakTextMessageEnabled == speakTextMessageEnabled) return;
        mSpeakTextMessageEnabled = speakTextMessageEnabled;
        mSharedPreferences.edit().putBoolean(K_SPEAK_TEXT_MESSAGE, mSpeakTextMessageEnabled).apply();
    }

    public boolean isAlwaysShowDialogForTextMessage() {
        return mAlwaysShowDialogForTextMessage;
    }

    public void setAlwaysShowDialogForTextMessage(boolean b) {
        if (mAlwaysShowDialogForTextMessage == b) return;
        mAlwaysShowDialogForTextMessage = b;
        mSharedPreferences.edit().putBoolean(K_ALWAYS_SHOW_DIALOG, b).apply();
    }

    public boolean isAutoResumeEnabled() {
        return mAutoResumeEnabled;
    }

    public void setAutoResumeEnabled(boolean b) {
        if (mAutoResumeEnabled == b) return;
        mAutoResumeEnabled = b;
        mSharedPreferences.edit().putBoolean(K_AUTO_RESUME_ENABLED, b).apply();
    }

    public long getUpdateLocationDuration() {
        // Lower bound of 1000 ms: a stored 500 or 0 reads as 1000, while 30000 reads as 30000.
        return mUpdateLocationDuration <= 1000L ? 1000L : mUpdateLocationDuration;
    }

    public void setUpdateLocationDuration(long value) {
        // A non-positive value becomes Configs.LOCATION_DURATION before the comparison, so 0 or -5
        // stores the default.
        if (value <= 0) value = Configs.LOCATION_DURATION;
        if (mUpdateLocationDuration == value) return;
        mUpdateLocationDuration = value;
        mSharedPreferences.edit().putLong(K_UPDATE_LOCATION_DURATION, value).apply();
    }

    public int getUpdateLocationThresholdMeters() {
        // Lower bound of 1 meter: a stored 0 or -3 reads as 1.
        return mUpdateLocationThresholdMeters <= 1 ? 1 : mUpdateLocationThresholdMeters;
    }

    public void setUpdateLocationThresholdMeters(int value) {
        // A non-positive value becomes Configs.LOCATION_MOVEMENT_THRESHOLD_IN_M before it is
        // compared and stored.
        if (value <= 0) value = Configs.LOCATION_MOVEMENT_THRESHOLD_IN_M;
        if (mUpdateLocationThresholdMeters == value) return;
        mUpdateLocationThresholdMeters = value;
        mSharedPreferences.edit().putInt(K_UPDATE_LOCATION_THRESHOLD_METERS, value).apply();
    }

    public int getFontSizeDelta() {
        return mFontSizeDelta;
    }

    /**
     * With isReload false, a changed delta is kept in memory only and the event is posted. With
     * isReload true, it is written to preferences and the event is posted even if the delta did
     * not change.
     */
    public void setFontSizeDelta(int delta, boolean isReload) {
        if (mFontSizeDelta == delta && !isReload) return;
        mFontSizeDelta = delta;
        if(isReload) {
            mSharedPreferences.edit().putInt(K_FONT_SIZE_DELTA, delta).apply();
        }
        // Subscribers on the default EventBus receive the shared message instance and read the new
        // value through getFontSizeDelta.
        EventBus.getDefault().post(FontSizeSettingChangedMessage.instance);
    }

    public void loadFromDriver(DriverDetails driverDetails) {
        if (driverDetails.getUpdateLocationSeconds() != null) {
            // Seconds become milliseconds, so 15 gives 15000; a value of 0 gives 0, which the
            // setter replaces with the default.
            setUpdateLocationDuration(driverDetails.getUpdateLocationSeconds() * 1000);
        } else {
            setUpdateLocationDuration(Configs.LOCATION_DURATION);
        }

        if (driverDetails.getUpdateLocationThresholdMeters() != null) {
            setUpdateLocationThresholdMeters(driverDetails.getUpdateLocationThresholdMeters());
        } else {
            setUpdateLocationThresholdMeters(Configs.LOCATION_MOVEMENT_THRESHOLD_IN_M);
        }
    }
}
