/*
 * Collects a driver sign-up form (personal, vehicle, registration and insurance text fields plus
 * four document photos), validates it, and hands a filled SignUpData to SignUpDialogFragment. Each
 * photo button records its slot in mImagePickerFor and shows a take-or-choose menu. The chosen
 * flow then checks storage permissions, resuming from onRequestPermissionsResult if it had to ask,
 * and starts an ImageChooserManager. The result comes back through onActivityResult into
 * onImageChosen, which stores the file in the matching field and shows it with Glide. Chosen
 * files, the pending slot and the camera output path survive recreation through
 * onSaveInstanceState and onCreate, and the two expiry fields fill themselves from a date picker.
 */
package lct.vdispatch.appBase.ui.activities.signUp;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.functional.Action1;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

import ls.imagechooser.api.ChosenImage;
import ls.imagechooser.api.ChosenImages;
import ls.imagechooser.api.ImageChooserListener;
import ls.imagechooser.api.ImageChooserManager;

public class SignUpActivity extends AppCompatActivity implements ImageChooserListener {

    /**
     * Request codes for the permission prompt; onRequestPermissionsResult uses them to resume
     * either the gallery or the camera flow once access is granted.
     */
    private final int REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY = 10001;
    private final int REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA = 10002;
    /**
     * Slot ids stored in mImagePickerFor; onImageChosen maps each one to a single file field and
     * preview view. The default 0 matches none of them, so an image arriving before any photo
     * button was pressed is dropped.
     */
    private final int IMAGE_PICKER_FOR_TLC_LIC = 1;
    private final int IMAGE_PICKER_FOR_INSURANCE = 2;
    private final int IMAGE_PICKER_FOR_STATE_LIC = 3;
    private final int IMAGE_PICKER_FOR_REGISTRATION = 4;

    /**
     * Which document slot the next chosen image belongs to. It is set by the openImagePickerFor
     * handlers before the menu opens and saved across recreation, so a result that reaches a new
     * instance still lands in the right slot.
     */
    private int mImagePickerFor;
    /**
     * Replaced on every pick, and null after recreation until onActivityResult rebuilds it.
     */
    private ImageChooserManager mImageChooserManager;
    /** The camera's output file, saved in onSaveInstanceState for a rebuilt manager. */
    private String mChooserFilePath;

    private EditText mEtFirstName, mEtLastName,
            mEtHomePhone, mEtCellPhone,
            mEtAddress, mEtCity, mEtState, mEtZip,
            mEtCarMake, mEtCarModel, mEtCarColor, mEtCarYear,
            mEtCarPlate, mEtCarVIN,
            mEtRegExpDate,
            mEtInsCompany, mEtPoliza, mEtInsExpDate;
    private ImageView mImgTlcLic;
    private ImageView mImgInsurance;
    private ImageView mImgStateLic;
    private ImageView mImgRegistration;

    /**
     * Local image file per document; null until picked or restored, and each must exist on disk
     * when the form is submitted.
     */
    private File mTlcLicFile;
    private File mInsuranceFile;
    private File mStateLicFile;
    private File mRegistrationFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mEtFirstName = findViewById(R.id.etFirstName);
        mEtLastName = findViewById(R.id.etLastName);
        mEtHomePhone = findViewById(R.id.etHomePhone);
        mEtCellPhone = findViewById(R.id.etCellPhone);
        mEtAddress = findViewById(R.id.etAddress);
        mEtCity = findViewById(R.id.etCity);
        mEtState = findViewById(R.id.etState);
        mEtZip = findViewById(R.id.etZip);
        mEtCarMake = findViewById(R.id.etCarMake);
        mEtCarModel = findViewById(R.id.etCarModel);
        mEtCarColor = findViewById(R.id.etCarColor);
        mEtCarYear = findViewById(R.id.etCarYear);
        mEtCarPlate = findViewById(R.id.etCarPlate);
        mEtCarVIN = findViewById(R.id.etCarVIN);
        mEtRegExpDate = findViewById(R.id.etRegExpDate);
        mEtInsCompany = findViewById(R.id.etInsCompany);
        mEtPoliza = findViewById(R.id.etPoliza);
        mEtInsExpDate = findViewById(R.id.etInsExpDate);

        mImgTlcLic = findViewById(R.id.imgTlcLic);
        mImgInsurance = findViewById(R.id.imgInsurance);
        mImgStateLic = findViewById(R.id.imgStateLic);
        mImgRegistration = findViewById(R.id.imgRegistration);

        // Restore the picked files and the pending chooser state; a null or empty saved path means
        // that slot was never filled, so its field stays null.
        if (savedInstanceState != null) {
            String savedFilePath;
            savedFilePath = savedInstanceState.getString("mTlcLicFile");
            if (!TextUtils.isEmpty(savedFilePath)) {
                mTlcLicFile = new File(savedFilePath);
            }
            savedFilePath = savedInstanceState.getString("mInsuranceFile");
            if (!TextUtils.isEmpty(savedFilePath)) {
                mInsuranceFile = new File(savedFilePath);
            }

            savedFilePath = savedInstanceState.getString("mStateLicFile");
            if (!TextUtils.isEmpty(savedFilePath)) {
                mStateLicFile = new File(savedFilePath);
            }

            savedFilePath = savedInstanceState.getString("mRegistrationFile");
            if (!TextUtils.isEmpty(savedFilePath)) {
                mRegistrationFile = new File(savedFilePath);
            }

            mImagePickerFor = savedInstanceState.getInt("mImagePickerFor");
            mChooserFilePath = savedInstanceState.getString("mChooserFilePath");
        }

        // Redraw restored previews, since only the file paths are saved, not the images shown.
        if (mTlcLicFile != null) {
            Glide.with(this)
                    .load(mTlcLicFile)
                    .placeholder(R.drawable.ic_empty_image_dark_gray)
                    .into(mImgTlcLic);
        }
        if (mInsuranceFile != null) {
            Glide.with(this)
                    .load(mInsuranceFile)
                    .placeholder(R.drawable.ic_empty_image_dark_gray)
                    .into(mImgInsurance);
        }
        if (mStateLicFile != null) {
            Glide.with(this)
                    .load(mStateLicFile)
                    .placeholder(R.drawable.ic_empty_image_dark_gray)
                    .into(mImgStateLic);
        }
        if (mRegistrationFile != null) {
            Glide.with(this)
                    .load(mRegistrationFile)
                    .placeholder(R.drawable.ic_empty_image_dark_gray)
                    .into(mImgRegistration);
        }

        // Both expiry fields get picker behaviour; the text they receive is read back later by
        // parsePickerDate.
        configDatetimePickerForEditText(mEtRegExpDate);
        configDatetimePickerForEditText(mEtInsExpDate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Absent files are written as null, which the TextUtils.isEmpty checks in onCreate skip on
        // restore.
        if (outState != null) {
            outState.putString("mTlcLicFile", mTlcLicFile != null ? mTlcLicFile.getAbsolutePath() : null);
            outState.putString("mInsuranceFile", mInsuranceFile != null ? mInsuranceFile.getAbsolutePath() : null);
            outState.putString("mStateLicFile", mStateLicFile != null ? mStateLicFile.getAbsolutePath() : null);
            outState.putString("mRegistrationFile", mRegistrationFile != null ? mRegistrationFile.getAbsolutePath() : null);

            outState.putInt("mImagePickerFor", mImagePickerFor);
            outState.putString("mChooserFilePath", mChooserFilePath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Reads the current permission state rather than grantResults. If either storage
        // permission is still not granted, whatever the request code, the user is pointed to the
        // system settings and nothing starts.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.act_profile_ask_user_allow_use_photo_library_on_setting_app)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.setting, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.openSettingApp(((Dialog) dialog).getContext());
                        }
                    })
                    .show();
            return;
        }

        // With both permissions granted, resume the flow that asked; the start methods re-check
        // permissions and now pass straight through.
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY: {
                startChoosePictureFromGallery();
                break;
            }
            case REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA: {
                startTakePicture();
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar up arrow enabled in onCreate acts like back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored, leaving any earlier image in its slot.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            // 291 and 294 are the type codes given to ImageChooserManager in
            // startChoosePictureFromGallery and startTakePicture, so results from both flows
            // arrive here.
            case 291: // pick picture
            case 294: // capture picture
                try {
                    // The manager is null when the activity was recreated while the chooser was
                    // open. reinitializeImageChooser rebuilds it with the saved camera path so
                    // submit can find the output.
                    if (mImageChooserManager == null) {
                        reinitializeImageChooser(requestCode);
                    }
                    mImageChooserManager.submit(requestCode, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Turns an EditText into a date field. Focusing or tapping it hides the keyboard and opens a
     * DatePickerDialog set to today. A picked date is written back as text in the default locale's
     * date format.
     */
    private static void configDatetimePickerForEditText(final EditText editText) {
        if (editText == null) return;

        // The dialog listener holds only a weak reference, so an open dialog does not keep the
        // field reachable; if the field was collected, the pick is ignored.
        final WeakReference<EditText> weakTextEdit = new WeakReference<EditText>(editText);

        final DatePickerDialog.OnDateSetListener dateSetListener_WEAK = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                EditText textEdit = weakTextEdit.get();
                if (textEdit != null) {
                    KeyboardUtils.hideKeyboard(textEdit);
                    // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear 0 is
                    // stored as January with no adjustment; the time of day keeps its current
                    // value but is not shown.
                    Calendar myCalendar = Calendar.getInstance();
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // The same default date format that parsePickerDate uses, so the text converts
                    // back to a Date at submit.
                    DateFormat dfFull = DateFormat.getDateInstance();

                    textEdit.setText(dfFull.format(myCalendar.getTime()));
                    // Clears the required-field error that btnSignUp_Clicked may have set.
                    textEdit.setError(null);
                }
            }
        };
        final Action1<View> datePickerOpener = new Action1<View>() {
            @Override
            public void run(View view) {
                KeyboardUtils.hideKeyboard(view);

                Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(view.getContext(), dateSetListener_WEAK, year, month, day);
                datePickerDialog.show();
            }
        };

        // Only taps on an already focused field reopen the picker; the tap that first gives focus
        // is handled by the focus listener below.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.hasFocus()) {
                    datePickerOpener.run(v);
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    datePickerOpener.run(v);
                    // Posted so it runs after the current focus handling, hiding any keyboard that
                    // gaining focus brought up.
                    new Handler(Looper.myLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardUtils.hideKeyboard(v);
                        }
                    });
                }
            }
        });

    }

    private void startChoosePictureFromGallery() {
        try {
            // Without both storage permissions, request them and stop; onRequestPermissionsResult
            // calls back into this method once they are granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(SignUpActivity.this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_GALLERY
                );

                return;
            }

            // A fresh manager for each pick, using the pick-picture code 291. Its result arrives
            // in onActivityResult and then reaches onImageChosen through the listener.
            mImageChooserManager = new ImageChooserManager(this, 291, true);
            mImageChooserManager.setImageChooserListener(this);
            mImageChooserManager.clearOldFiles();
            mImageChooserManager.choose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startTakePicture() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(SignUpActivity.this,
                        new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        REQUEST_PERMISSION_READ_WRITE_EXTERNAL_STORAGE_TO_START_CAMERA
                );

                return;
            }

            // Unlike the gallery flow, the path returned by choose() is kept in mChooserFilePath
            // so the capture can be located after recreation.
            mImageChooserManager = new ImageChooserManager(this, 294, true);
            mImageChooserManager.setImageChooserListener(this);
            mImageChooserManager.clearOldFiles();
            mChooserFilePath = mImageChooserManager.choose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startImagePicker() {
        // The click handler matches on these labels, so each label must stay identical to its case
        // below; choosing Cancel does nothing beyond closing the list.
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Add Photo");

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (options[item].toString()) {
                    case "Take Photo": {
                        startTakePicture();
                        break;
                    }
                    case "Choose from Gallery": {
                        startChoosePictureFromGallery();
                        break;
                    }
                    case "Cancel": {
                        break;
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void onError(final String errorMsg) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
        // toast works from either thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignUpActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onImageChosen(final ChosenImage chosenImage) {
        if (chosenImage == null) {
            return;
        }

        // Uses the thumbnail path rather than the full image. A null path or a file not on disk
        // drops the result with no message.
        String imageFilePath = chosenImage.getFileThumbnail();
        if (imageFilePath == null) {
            return;
        }

        final File file = new File(imageFilePath);
        if (!file.exists()) {
            return;
        }

        // Field and view updates run on the UI thread, and the file is checked again there in case
        // it was removed in between.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (file.exists()) {
                    ImageView target = null;
                    // mImagePickerFor selects the slot; a value matching no case leaves target
                    // null, so nothing is stored or shown.
                    switch (mImagePickerFor) {
                        case IMAGE_PICKER_FOR_TLC_LIC: {
                            mTlcLicFile = file;
                            target = mImgTlcLic;
                            break;
                        }
                        case IMAGE_PICKER_FOR_INSURANCE: {
                            mInsuranceFile = file;
                            target = mImgInsurance;
                            break;
                        }
                        case IMAGE_PICKER_FOR_STATE_LIC: {
                            mStateLicFile = file;
                            target = mImgStateLic;
                            break;
                        }
                        case IMAGE_PICKER_FOR_REGISTRATION: {
                            mRegistrationFile = file;
                            target = mImgRegistration;
                            break;
                        }
                    }
                    if (target != null) {
                        Glide.with(SignUpActivity.this)
                                .load(file)
                                .placeholder(R.drawable.ic_empty_image_dark_gray)
                                .into(target);
                    }
                }
            }
        });
    }

    @Override
    public void onImagesChosen(ChosenImages chosenImages) {
        // Only the first image is used when several come back; a null or empty set is ignored.
        if (chosenImages != null && chosenImages.size() > 0) {
            onImageChosen(chosenImages.getImage(0));
            return;
        }
    }

    /* Reinitialize Chooser */
    private void reinitializeImageChooser(int type) {
        // Rebuilds the manager for the given type code after recreation. It disables multi-select
        // where that extra exists (API 18 onward) and passes the saved camera output path.
        mImageChooserManager = new ImageChooserManager(this, type, true);
        Bundle extras = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            extras.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
        mImageChooserManager.setExtras(extras);
        mImageChooserManager.setImageChooserListener(this);
        mImageChooserManager.reinitialize(mChooserFilePath);
    }

    /**
     * Layout click handlers: each marks its slot before the menu opens, because onImageChosen
     * reads mImagePickerFor only when the result arrives.
     */
    public void openImagePickerForTlcLic(View v) {
        mImagePickerFor = IMAGE_PICKER_FOR_TLC_LIC;
        startImagePicker();
    }

    public void openImagePickerForInsurance(View v) {
        mImagePickerFor = IMAGE_PICKER_FOR_INSURANCE;
        startImagePicker();
    }

    public void openImagePickerForStateLic(View v) {
        mImagePickerFor = IMAGE_PICKER_FOR_STATE_LIC;
        startImagePicker();
    }

    public void openImagePickerForRegistration(View v) {
        mImagePickerFor = IMAGE_PICKER_FOR_REGISTRATION;
        startImagePicker();
    }

    public void btnSignUp_Clicked(View v) {
        // One field per row; every row is checked for trimmed emptiness below.
        final EditText inputPairs[][] = new EditText[][]{
                new EditText[]{mEtFirstName},
                new EditText[]{mEtLastName},
                new EditText[]{mEtHomePhone},
                new EditText[]{mEtCellPhone},
                new EditText[]{mEtAddress},
                new EditText[]{mEtCity},
                new EditText[]{mEtState},
                new EditText[]{mEtZip},
                new EditText[]{mEtCarMake},
                new EditText[]{mEtCarModel},
                new EditText[]{mEtCarColor},
                new EditText[]{mEtCarYear},
                new EditText[]{mEtCarPlate},
                new EditText[]{mEtCarVIN},
                new EditText[]{mEtRegExpDate},
                new EditText[]{mEtInsCompany},
                new EditText[]{mEtPoliza},
                new EditText[]{mEtInsExpDate}
        };

        boolean hasError = false;
        String errorTextGlobal = null;

        // Every field is checked rather than stopping at the first failure, so all empty ones show
        // their error at once.
        for (int i = 0; i < inputPairs.length; i++) {
            EditText editText = inputPairs[i][0];
            String value = editText.getText().toString().trim();
            if (value.length() == 0) {
                editText.setError("This Field is required");
                hasError = true;
            }
        }

        // Image checks run in a fixed order, and errorTextGlobal keeps the first missing one; for
        // example, with insurance and registration both missing, the toast names insurance. A
        // missing slot's preview is reset to the placeholder, which also cancels any pending Glide
        // load.
        if (mTlcLicFile == null || !mTlcLicFile.exists()) {
            Glide.with(this).clear(mImgTlcLic);
            mImgTlcLic.setImageResource(R.drawable.ic_empty_image_dark_gray);
            errorTextGlobal = "Please provide TLC Lic Image";
            hasError = true;
        }

        if (mInsuranceFile == null || !mInsuranceFile.exists()) {
            Glide.with(this).clear(mImgInsurance);
            mImgInsurance.setImageResource(R.drawable.ic_empty_image_dark_gray);
            if (errorTextGlobal == null) {
                errorTextGlobal = "Please provide Insurance Image";
            }
            hasError = true;
        }

        if (mStateLicFile == null || !mStateLicFile.exists()) {
            Glide.with(this).clear(mImgStateLic);
            mImgStateLic.setImageResource(R.drawable.ic_empty_image_dark_gray);
            if (errorTextGlobal == null) {
                errorTextGlobal = "Please provide State Lic Image";
            }
            hasError = true;
        }

        if (mRegistrationFile == null || !mRegistrationFile.exists()) {
            Glide.with(this).clear(mImgRegistration);
            mImgRegistration.setImageResource(R.drawable.ic_empty_image_dark_gray);
            if (errorTextGlobal == null) {
                errorTextGlobal = "Please provide Registration Image";
            }
            hasError = true;
        }

        // If only text fields failed, errorTextGlobal is still null and the generic message is
        // shown.
        if (hasError) {
            Toast.makeText(this, errorTextGlobal != null ? errorTextGlobal : "Please check your input", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reached only when every text field is non-empty and all four files exist.
        SignUpData data = new SignUpData();
        data.firstName = mEtFirstName.getText().toString().trim();
        data.lastName = mEtLastName.getText().toString().trim();
        data.homePhone = mEtHomePhone.getText().toString().trim();
        data.cellPhone = mEtCellPhone.getText().toString().trim();
        data.address = mEtAddress.getText().toString().trim();
        data.city = mEtCity.getText().toString().trim();
        data.state = mEtState.getText().toString().trim();
        data.zip = mEtZip.getText().toString().trim();
        data.carMake = mEtCarMake.getText().toString().trim();
        data.carModel = mEtCarModel.getText().toString().trim();
        data.carColor = mEtCarColor.getText().toString().trim();
        data.carYear = mEtCarYear.getText().toString().trim();
        data.carPlate = mEtCarPlate.getText().toString().trim();
        data.carVIN = mEtCarVIN.getText().toString().trim();
        // Dates are parsed back from the picker text; text that does not match the default format
        // yields null instead of an error.
        data.regExpDate = parsePickerDate(mEtRegExpDate.getText().toString().trim());
        data.insCompany = mEtInsCompany.getText().toString().trim();
        data.poliza = mEtPoliza.getText().toString().trim();
        data.insExpDate = parsePickerDate(mEtInsExpDate.getText().toString().trim());
        data.tlcLicFile = mTlcLicFile;
        data.insuranceFile = mInsuranceFile;
        data.stateLicFile = mStateLicFile;
        data.registrationFile = mRegistrationFile;

        SignUpDialogFragment
                .create(data)
                .show(getSupportFragmentManager(), "SignUp-Dialog");
    }

    /**
     * Returns null for empty input or any parse failure, so callers never see an exception.
     */
    private static Date parsePickerDate(final String dateInput) {
        try {
            if (TextUtils.isEmpty(dateInput)) return null;
            DateFormat df = DateFormat.getDateInstance();
            return df.parse(dateInput);
        } catch (Exception e) {
            return null;
        }
    }
}
