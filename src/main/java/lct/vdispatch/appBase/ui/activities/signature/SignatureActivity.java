/*
 * Lets a driver draw a signature on a full-screen pad, either their own profile signature or a
 * passenger's signature for a trip, and hands the saved image to UploadSignatureDialogFragment.
 * The two intent factories set "target_signature" and the ids that onCreate uses to load the
 * driver and, for trips, the trip from Realm. When the driver is missing, the activity finishes. A
 * driver who already has a stored signature first sees it as a preview, and clearing switches to
 * drawing. The pad's signed and clear callbacks toggle the save button, and a successful upload
 * finishes the activity.
 */
package lct.vdispatch.appBase.ui.activities.signature;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.gcacace.signaturepad.view.ViewCompat;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.ui.core.BaseActivity;
import lct.vdispatch.appBase.utils.BitmapUtils;

public class SignatureActivity extends BaseActivity implements SignaturePad.OnSignedListener, UploadSignatureDialogFragment.Listener {
    /**
     * Driver mode: only the driver id is passed, so onCreate treats the signature as the driver's
     * own.
     */
    public static Intent createDriverSignatureIntent(Context context, DriverDetails driver) {
        Intent result = new Intent(context, SignatureActivity.class);
        result.putExtra("driver.id", driver.getId());
        result.putExtra("target_signature", "driver");
        return result;
    }

    /**
     * Trip mode also passes the trip id, a string, which onCreate reads back with getStringExtra.
     */
    public static Intent createTripSignatureIntent(Context context, DriverDetails driver, Trip trip) {
        Intent result = new Intent(context, SignatureActivity.class);
        result.putExtra("driver.id", driver.getId());
        result.putExtra("trip.id", trip.getId());
        result.putExtra("target_signature", "trip");
        return result;
    }

    private DriverDetails mDriver;
    private Trip mTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }
        if (getIntent() == null) {
            finish();
            return;
        }

        // A missing "driver.id" extra defaults to 0. If no stored driver matches the id, the
        // activity finishes.
        mDriver = getRealmForView().where(DriverDetails.class).equalTo("id", getIntent().getLongExtra("driver.id", 0)).findFirst();
        if (mDriver == null) {
            finish();
            return;
        }
        // In trip mode, an absent trip id or a trip not found in Realm calls finish().
        if ("trip".equals(getIntent().getStringExtra("target_signature"))) {
            String tripId = getIntent().getStringExtra("trip.id");
            if (tripId != null) {
                mTrip = getRealmForView().where(Trip.class).equalTo("id", tripId).findFirst();
            }
            if (mTrip == null) {
                finish();
            }
        }

        // Window features must be requested before setContentView, so these calls come ahead of
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.signalture_activity);
        mSignaturePad = findViewById(R.id.signature_pad);
        mTvStatus = findViewById(R.id.tvStatus);
        mImgPreview = findViewById(R.id.imgPreview);
        mBtnSave = findViewById(R.id.btnSave);
        mBtnClear = findViewById(R.id.btnClear);
        mSignaturePad.setOnSignedListener(this);
        // Preview applies only to the driver's own signature, and only when one is stored; trips
        // always start on the blank pad.
        mIsPreviewing = mTrip == null && !TextUtils.isEmpty(mDriver.getSignature());
        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set by onUploadSignatureSuccess, so coming back to this activity after a successful
        // upload closes it instead of showing the pad again.
        if (mRequestFinish) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the driver's change listeners and detaches the pad listener, so neither calls
        // back into this activity after it is destroyed.
        if (mDriver != null) {
            mDriver.removeAllChangeListeners();
            mDriver = null;
        }
        if (mSignaturePad != null) {
            mSignaturePad.setOnSignedListener(null);
            mSignaturePad.clear();
            mSignaturePad = null;
        }
        super.onDestroy();
    }

    private ImageView mImgPreview;
    private Button mBtnClear, mBtnSave;
    private SignaturePad mSignaturePad;
    private TextView mTvStatus;
    private boolean mIsPreviewing;
    private boolean mRequestFinish;

    /**
     * Leaves preview mode as well as wiping the pad, so updateViews shows the drawing surface and
     * sets save from the pad's empty state.
     */
    public void btnClear_Clicked(View view) {
        mIsPreviewing = false;
        if (mSignaturePad != null) {
            mSignaturePad.clear();
        }
        updateViews();
    }

    public void btnSave_Clicked(View view) {
        if (mDriver == null) return;
        // Nothing is saved while the pad is empty or before it has been laid out.
        if (mSignaturePad == null || mSignaturePad.isEmpty()) return;
        if (!ViewCompat.isLaidOut(mSignaturePad)) return;

        try {
            // The image is written to filesDir/tmp/temp-signature.jpg, replacing any earlier
            // attempt. That file is what the upload dialog sends.
            File dir = new File(getFilesDir() + "/tmp");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "temp-signature.jpg");
            BitmapUtils.saveJpgToFileAndRecycle(mSignaturePad.getSignatureBitmap(), 400, file);

            UploadSignatureDialogFragment dialog = UploadSignatureDialogFragment.create(mDriver, mTrip, file);
            dialog.show(getSupportFragmentManager(), "upload-signature");
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //******************************************************************************************************
    // implement
    //******************************************************************************************************

    @Override
    public void onStartSigning() {
    }

    @Override
    public void onSigned() {
        // Save is enabled once a stroke is complete and disabled again when the pad is cleared.
        if (mBtnSave != null) {
            mBtnSave.setEnabled(true);
        }
    }

    @Override
    public void onClear() {
        if (mBtnSave != null) {
            mBtnSave.setEnabled(false);
        }
    }

    @Override
    public void onUploadSignatureSuccess() {
        // Finishes after 500 ms. The flag also covers the activity being resumed later, since
        // onResume then finishes it.
        mRequestFinish = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    SignatureActivity.this.finish();
                } catch (Exception ignored) {
                }
            }
        }, 500);
    }

    private void updateViews() {
        // Returns before the views are bound, as happens when onCreate finished early.
        if (mBtnClear == null) return;

        if (mIsPreviewing) {
            String url = PlexussUtils.getSignatureUrl(mDriver.getSignature());
            // With no URL for the stored signature, preview is dropped and the pad is shown
            // instead.
            if (url != null) {
                Glide
                        .with(this)
                        .load(url)
                        .into(mImgPreview);
                mTvStatus.setText(getString(R.string.act_signature_status_preview));
                mSignaturePad.setVisibility(View.GONE);
                mImgPreview.setVisibility(View.VISIBLE);
                mBtnSave.setEnabled(false);
                return;
            } else {
                mIsPreviewing = false;
            }
        }
        // The status line is shown only for trip signatures.
        if (mTrip != null) {
            mTvStatus.setVisibility(View.VISIBLE);
            mTvStatus.setText(getString(R.string.act_signature_status_passenger_signature));
        } else {
            mTvStatus.setVisibility(View.GONE);
        }
        mSignaturePad.setVisibility(View.VISIBLE);
        mImgPreview.setVisibility(View.GONE);
        mBtnSave.setEnabled(!mSignaturePad.isEmpty());
    }
}
