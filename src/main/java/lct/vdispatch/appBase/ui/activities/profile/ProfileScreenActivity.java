/*
 * Shows and edits the current driver's profile. It looks up the DriverDetails record in Realm by
 * the id in the launching intent, fills the fields from it, and refills them each time Realm
 * reports a change to that record. Text watchers on name and phone share one change counter, which
 * shows or hides the save button. Saving checks both values and hands a request to
 * UpdateProfileDialogFragment. A new avatar comes from a camera or gallery chooser, gated by
 * storage permissions; its thumbnail is previewed and then sent through
 * UploadAvatarFragmentDialog. The camera output path and the pending avatar path are kept across
 * recreation through the saved-state bundle.
 */
package lct.vdispatch.appBase.ui.activities.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;

import java.io.File;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvProfileUpdateRequestModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.activities.LogoutHelper;
import lct.vdispatch.appBase.ui.activities.signature.SignatureActivity;
import lct.vdispatch.appBase.ui.core.BaseActivity;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.UiHelper;
import lct.vdispatch.appBase.utils.Utils;

import ls.imagechooser.api.ChosenImage;
import ls.imagechooser.api.ChosenImages;
import ls.imagechooser.api.ImageChooserListener;
import ls.imagechooser.api.ImageChooserManager;

public class ProfileScreenActivity extends BaseActivity implements ImageChooserListener, UploadAvatarFragmentDialog.Listener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate: the pending avatar
     * file path and the chooser's camera output path.
     */
    private final static String STATE_AVATAR_FILE = "avatar_file";
    private final static String STATE_CHOOSER_FILE = "chooser_file";

    // image chooser request types
    private static final int REQUEST_PICK_PICTURE = 291;
    /**
     * Request codes given to ImageChooserManager. onActivityResult forwards a result to the
     * manager only when it carries one of these two codes.
     */
    private static final int REQUEST_CAPTURE_PICTURE = 294;

    /**
     * Permission request codes. onRequestPermissionsResult uses them to resume the gallery or
     * camera action that asked for storage access.
     */
    private final int REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY = 10001;
    private final int REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA = 10002;

    /**
     * Only the driver's id travels in the intent, under "driver.id". onCreate queries Realm for
     * the record again by that id.
     */
    public static Intent create(Context context, DriverDetails driver) {
        Intent intent = new Intent(context, ProfileScreenActivity.class);
        intent.putExtra("driver.id", driver.getId());
        return intent;
    }

    private View mLyBaseFeeType;
    private EditText mEtBaseFeeType;
    private View mLyBalanceAmount;
    private EditText mEtBalanceAmount;
    private RelativeLayout mLyBackButton;
    private EditText mEtUnitNumber;
    private EditText mEtName;
    private EditText mEtPhone;
    private EditText mEtSignature;
    private CircleImageView mImgAvatar;
    private View mLyRemoveAccount;
    private RelativeLayout mLySaveButton;
    private ImageButton mBtnUploadAvatar;

    /**
     * A new manager is created each time the camera or gallery is started. It is null after the
     * activity is recreated, and onActivityResult then rebuilds it.
     */
    private ImageChooserManager mImageChooserManager;
    /** The camera's output file, kept for a rebuilt manager after recreation. */
    private String mChooserFilePath;
    /**
     * Thumbnail chosen but not yet uploaded. It is set together with making the upload button
     * visible.
     */
    private File mNewAvatarFile;

    private DriverDetails mDriver;
    /**
     * Count of monitored fields (name, phone) whose text differs from the driver's stored value,
     * so 0 to 2. The save button is visible only while it is above zero.
     */
    private int mChangeCounter;
    private MonitorChangeTextWatcher mNameMonitorTextWatcher;
    private MonitorChangeTextWatcher mPhoneMonitorTextWatcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the intent has no "driver.id" extra.
        long driverId = getIntent().getLongExtra("driver.id", 0);

        Realm realm = getRealmForView();
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
        }

        mDriver = realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
        // If App.isCurrentDriver rejects the looked-up record, the screen closes before any layout
        // is set. The code after this point relies on mDriver and the views being present.
        if (!App.isCurrentDriver(mDriver)) {
            // must be the current driver
            finish();
            return;
        }

        setContentView(R.layout.profile_screen_activity);

        View mainLayout = findViewById(R.id.mainLayout);
        // Gives the container the initial focus instead of one of the edit fields.
        mainLayout.requestFocus();


        mLyBaseFeeType = findViewById(R.id.input_layout_base_fee_type);
        mEtBaseFeeType = findViewById(R.id.etBaseFeeType);

        mLyBalanceAmount = findViewById(R.id.input_layout_balance_amount);
        mEtBalanceAmount = findViewById(R.id.etBalanceAmount);

        mLyBackButton = findViewById(R.id.lyBackButton);
        mEtUnitNumber = findViewById(R.id.etUnitNumber);
        mEtName = findViewById(R.id.etName);
        mEtPhone = findViewById(R.id.etPhone);
        mEtSignature = findViewById(R.id.etSignature);
        mImgAvatar = findViewById(R.id.profile_image);
        mLyRemoveAccount = findViewById(R.id.btnLogout);
        mLySaveButton = findViewById(R.id.btnSave);
        mBtnUploadAvatar = findViewById(R.id.btnUploadAvatar);

        // Tracking starts at zero changes with the save button hidden. onDriverChanged resets it
        // again once the fields are filled.
        mChangeCounter = 0;
        setupMonitorEditTexts();
        updateChangesState();

        // After recreation, restores the camera path that reinitializeImageChooser needs. If the
        // pending avatar file still exists, the preview and upload button are shown again; the
        // visible button then stops onDriverChanged from loading the stored avatar over the
        // preview.
        if (savedInstanceState != null) {
            mChooserFilePath = savedInstanceState.getString(STATE_CHOOSER_FILE);
            String imgAvatarPath = savedInstanceState.getString(STATE_AVATAR_FILE);
            if (!TextUtils.isEmpty(imgAvatarPath)) {
                try {
                    File imgAvatarFile = new File(imgAvatarPath);
                    if (imgAvatarFile.exists()) {
                        mNewAvatarFile = imgAvatarFile;
                        Glide.with(this).load(mNewAvatarFile).into(mImgAvatar);
                        mBtnUploadAvatar.setVisibility(View.VISIBLE);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Every change to the Realm record re-runs onDriverChanged. That rewrites name and phone
        // and resets change tracking, so unsaved edits to those fields are replaced by the stored
        // values.
        mDriver.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
            @Override
            public void onChange(RealmModel realmModel, ObjectChangeSet changeSet) {
                onDriverChanged();
            }
        });

        // Fills the views once right away, without waiting for a change notification.
        onDriverChanged();

        // update more to realm
        JobTransportConnections.get(mDriver).requestDriverDetails();
    }

    /**
     * Set by requestFinish after logout. If the activity resumes anyway, onResume finishes it
     * again.
     */
    private boolean mRequestFinish;
    @Override
    protected void onResume() {
        super.onResume();

        if (mRequestFinish) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The avatar path is saved only while the file exists. The chooser path is always written,
        // even when null.
        if (mNewAvatarFile != null && mNewAvatarFile.exists()) {
            outState.putString(STATE_AVATAR_FILE, mNewAvatarFile.getAbsolutePath());
        }
        outState.putString(STATE_CHOOSER_FILE, mChooserFilePath);
    }

    @Override
    protected void onDestroy() {
        // Detaches the Realm listener and drops the reference. Handlers that check mDriver for
        // null then stop acting on the record.
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }

        super.onDestroy();
    }

    private void onDriverChanged() {
        // Ignores notifications that arrive after finish or destroy, or after the record has been
        // deleted or invalidated.
        if (isActivityFinishingOrDestroyed() || mDriver == null || !mDriver.isValid()) {
            return;
        }

        // The field shows only a signed or empty label, never the signature itself.
        if (TextUtils.isEmpty(mDriver.getSignature())) {
            mEtSignature.setText(getString(R.string.act_profile_signature_empty));
        }
        else {
            mEtSignature.setText(getString(R.string.act_profile_signature_signed));
        }

        mEtUnitNumber.setText(mDriver.getUnitNumber());
        mEtName.setText(mDriver.getName());
        mEtPhone.setText(mDriver.getPhone());
        // While an unsent avatar is previewed the upload button is visible, so the stored avatar
        // is loaded only when it is not.
        if (mBtnUploadAvatar.getVisibility() != View.VISIBLE) {
            UiHelper.loadDriverAvatar(mImgAvatar, mDriver, R.drawable.user_profile);
        }

        String baseFeeType = mDriver.getBaseFeeType();
        if (baseFeeType != null) {
            // "W" and "R" map to localized labels, and any other code is shown as it is. A null
            // code leaves the old text, and both null and empty hide the row on the next line.
            switch (baseFeeType) {
                case "W":
                    mEtBaseFeeType.setText(R.string.act_profile_base_fee_type_week);
                    break;
                case "R":
                    mEtBaseFeeType.setText(R.string.act_profile_base_fee_type_recharge);
                    break;
                default:
                    mEtBaseFeeType.setText(baseFeeType);
                    break;
            }
        }
        mLyBaseFeeType.setVisibility(TextUtils.isEmpty(baseFeeType) ? View.GONE : View.VISIBLE);

        Double amount = mDriver.getAmount();
        // A null amount leaves the old text in place but hides the balance row.
        if (amount != null) {
            mEtBalanceAmount.setText(MoneyUtils.formatMoney(amount));
        }
        mLyBalanceAmount.setVisibility(amount == null ? View.GONE : View.VISIBLE);

        // The setText calls above fire the old watchers. Resetting the counter and installing
        // watchers whose baseline is the fresh stored values makes both fields count as unchanged
        // and hides the save button.
        mChangeCounter = 0;
        setupMonitorEditTexts();
        updateChangesState();
    }

    /**
     * Removes the current watchers first so each field keeps exactly one, then adds new ones whose
     * baseline is the driver's current name and phone.
     */
    private void setupMonitorEditTexts() {
        if (mEtName!= null && mDriver != null) {
            if (mNameMonitorTextWatcher != null) {
                mEtName.removeTextChangedListener(mNameMonitorTextWatcher);
            }
            if (mPhoneMonitorTextWatcher != null) {
                mEtPhone.removeTextChangedListener(mPhoneMonitorTextWatcher);
            }

            if (mDriver != null) {
                mNameMonitorTextWatcher = new MonitorChangeTextWatcher(mDriver.getName());
                mPhoneMonitorTextWatcher = new MonitorChangeTextWatcher(mDriver.getPhone());

                mEtName.addTextChangedListener(mNameMonitorTextWatcher);
                mEtPhone.addTextChangedListener(mPhoneMonitorTextWatcher);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, including those for other request codes.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_PICK_PICTURE || requestCode == REQUEST_CAPTURE_PICTURE) {
            try {
                // If the activity was recreated while the camera or gallery was open, the manager
                // is gone. It is rebuilt from the request code and the saved camera path before
                // the result is submitted.
                if (mImageChooserManager == null) {
                    reinitializeImageChooser(requestCode);
                }

                // The manager then reports through onImageChosen, onImagesChosen or onError;
                // exceptions are only printed.
                mImageChooserManager.submit(requestCode, data);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void imgAvatar_Clicked(View sender) {
        // The item order fixes the indexes used by the switch below: 0 takes a photo, 1 opens the
        // gallery, and anything else cancels.
        final CharSequence[] items = {
                getString(R.string.act_profile_image_picker_option_take_photo),
                getString(R.string.act_profile_image_picker_option_from_gallery),
                getString(R.string.btn_cancel)
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.act_profile_image_picker_title));
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // take picture
                        startTakePicture();
                        break;
                    case 1:
                        // choose picture from gallery
                        startChoosePictureFromGallery();
                        break;
                    default:
                        // cancel
                        break;
                }
            }
        });

        dialog.show();
    }

    public void btnUploadAvatar_Clicked(View sender) {
        if (mDriver == null) {
            finish();
            return;
        }

        // showErrorIfDisconnect returns true when it has shown the disconnected error. Nothing is
        // uploaded in that case.
        if (DialogUtils.showErrorIfDisconnect(this)) {
            return;
        }

        // Uploads only while the pending file still exists. Otherwise the leftover upload button
        // is hidden.
        if (mNewAvatarFile != null && mNewAvatarFile.exists()) {
            UploadAvatarFragmentDialog.create(mDriver, mNewAvatarFile).show(getSupportFragmentManager(), "upload-avatar");
        }
        else {
            if (mBtnUploadAvatar != null) {
                mBtnUploadAvatar.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void btnSave_Clicked(View sender) {
        KeyboardUtils.hideKeyboard(this);

        if (mDriver == null) {
            finish();
            return;
        }

        // Offline: the error is shown and nothing is sent.
        if (DialogUtils.showErrorIfDisconnect(this)) {
            return;
        }

        // Both values are trimmed before checking. An empty name, or a phone that is empty or
        // fails Patterns.PHONE (for example "abc"), shows a toast and stops.
        String name = mEtName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, getString(R.string.act_profile_name_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        String phone = mEtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
            Toast.makeText(this, getString(R.string.act_profile_phone_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        // Writes the trimmed values back into the fields. The watchers still compare them with the
        // stored values, so the save button stays visible until the record changes.
        mEtName.setText(name);
        mEtPhone.setText(phone);

        DrvProfileUpdateRequestModel request = new DrvProfileUpdateRequestModel();
        request.name = name;
        request.phone = phone;
        // The dialog sends the request and, on success, writes name and phone to Realm. The
        // listener then triggers onDriverChanged, which resets tracking.
        UpdateProfileDialogFragment.create(mDriver, request).show(getSupportFragmentManager(), "update-profile");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks the current permission state instead of grantResults. The original action resumes
        // only when both permissions are held; otherwise, for any request code, a dialog offers to
        // open the settings app.
        int checkReadStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int checkWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (checkReadStoragePermission == PackageManager.PERMISSION_GRANTED && checkWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY:
                    startChoosePictureFromGallery();
                    break;
                case REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA:
                    startTakePicture();
                    break;
            }
        }
        else {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.act_profile_ask_user_allow_use_photo_library_on_setting_app)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the dialog's own context to open the settings app.
                            Context context = ((Dialog) dialog).getContext();
                            Utils.openSettingApp(context);
                        }
                    })
                    .show();
        }
    }

    /**
     * Without both storage permissions it requests them and returns, and
     * onRequestPermissionsResult calls this again once they are granted. Any Throwable is printed
     * and swallowed.
     */
    private void startChoosePictureFromGallery() {
        try {
            int checkReadStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int checkWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (checkReadStoragePermission == PackageManager.PERMISSION_GRANTED && checkWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                // A fresh gallery manager that reports to this activity. Old chooser files are
                // cleared before the picker opens.
                mImageChooserManager = new ImageChooserManager(this, REQUEST_PICK_PICTURE, true);
                mImageChooserManager.setImageChooserListener(this);
                mImageChooserManager.clearOldFiles();
                mImageChooserManager.choose();
            }
            else {
                String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startTakePicture() {
        try {
            int checkReadStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int checkWriteStoragePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (checkReadStoragePermission == PackageManager.PERMISSION_GRANTED && checkWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
                // Camera variant of the same setup. choose() returns the output file path, which
                // is kept so the manager can be rebuilt after recreation.
                mImageChooserManager = new ImageChooserManager(this, REQUEST_CAPTURE_PICTURE, true);
                mImageChooserManager.setImageChooserListener(this);
                mImageChooserManager.clearOldFiles();
                mChooserFilePath = mImageChooserManager.choose();
            }
            else {
                String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(final String reason) {
        // Shows the reason on the UI thread, because the callback may come from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProfileScreenActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onImageChosen(ChosenImage chosenImage) {
        if (chosenImage == null) {
            return;
        }

        // Only the thumbnail file becomes the new avatar. A null result, a null path or a missing
        // file is ignored.
        String fileThumbnail = chosenImage.getFileThumbnail();
        if (fileThumbnail == null) {
            return;
        }

        final File file = new File(fileThumbnail);
        if (!file.exists()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since the file may have been removed before the
                // runnable runs.
                if (file.exists()) {
                    mNewAvatarFile = file;
                    Glide.with(ProfileScreenActivity.this).load(file).into(mImgAvatar);
                    if (mBtnUploadAvatar != null) {
                        mBtnUploadAvatar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    @Override
    public void onImagesChosen(ChosenImages images) {
        // Only the first image of a multi-image result is used, and an empty result is ignored.
        if (images != null && images.size() > 0) {
            onImageChosen(images.getImage(0));
        }
    }

    /**
     * Rebuilds the manager with the request type and the saved camera path, so a captured photo
     * can still be located. Multiple selection is turned off on API 18 and above, where
     * EXTRA_ALLOW_MULTIPLE exists.
     */
    private void reinitializeImageChooser(int requestType) {
        mImageChooserManager = new ImageChooserManager(this, requestType, true);

        Bundle bundle = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }

        mImageChooserManager.setExtras(bundle);
        mImageChooserManager.setImageChooserListener(this);
        mImageChooserManager.reinitialize(mChooserFilePath);
    }

    public void btnLogout_Clicked(View sender) {
        if (mDriver == null) {
            return;
        }

        // LogoutHelper calls didLogout once logout has completed.
        LogoutHelper.handleLogout(this, mDriver.getId(), new LogoutHelper.LogoutListener() {
            @Override
            public void didLogout() {
                requestFinish();
            }
        });
    }

    /**
     * The flag is set before finish(), so that if finish throws or the activity later resumes,
     * onResume finishes it again.
     */
    private void requestFinish() {
        try {
            mRequestFinish = true;
            finish();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * INVISIBLE rather than GONE, so the save button keeps its place in the layout.
     */
    private void updateChangesState() {
        boolean hasChanges = mChangeCounter > 0;
        if (mLySaveButton != null) {
            if (hasChanges) {
                mLySaveButton.setVisibility(View.VISIBLE);
            }
            else {
                mLySaveButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onUploadAvatarFinished(boolean complete) {
        // A failed upload keeps the preview and the upload button, so the user can try again.
        if (!complete) {
            return;
        }

        DriverDetails driverDetails = mDriver;
        if (driverDetails == null || mImgAvatar == null) {
            return;
        }

        // Shows the stored avatar and hides the upload button, so onDriverChanged goes back to
        // loading the stored avatar.
        UiHelper.loadDriverAvatar(mImgAvatar, driverDetails, R.drawable.user_profile);
        mBtnUploadAvatar.setVisibility(View.INVISIBLE);
    }

    public void etSignature_Clicked(View sender) {
        DriverDetails driverDetails = mDriver;
        if (driverDetails == null) {
            return;
        }

        // The signature is edited in SignatureActivity. Changes to the record come back here
        // through the Realm listener.
        startActivity(SignatureActivity.createDriverSignatureIntent(this, driverDetails));
    }

    /**
     * Watcher for one field that adds at most 1 to mChangeCounter: +1 when its text first differs
     * from the baseline, and -1 when it matches again. For example, with a baseline of "Ann",
     * typing "Anna" gives 1 and shows save, and going back to "Ann" gives 0 and hides it.
     */
    private class MonitorChangeTextWatcher implements TextWatcher {
        private String mOriginText;
        /**
         * Records whether this watcher's +1 is currently counted, so repeated edits never count it
         * twice.
         */
        private boolean mHasIncreaseChangeCounter;

        MonitorChangeTextWatcher(String originText) {
            // A null stored value is treated as empty, so an empty field counts as unchanged.
            mOriginText = originText != null ? originText : "";
            mHasIncreaseChangeCounter = false;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String newText = s.toString();
            if (TextUtils.equals(mOriginText, newText)) {
                // reset to original
                if (mHasIncreaseChangeCounter) {
                    mChangeCounter--;
                    mHasIncreaseChangeCounter = false;
                }
            }
            else {
                if (!mHasIncreaseChangeCounter) {
                    mChangeCounter++;
                    mHasIncreaseChangeCounter = true;
                }
            }

            updateChangesState();
        }
    }
}
