/*
 * Shows a full-screen countdown offer for a dispatched job and turns the driver's answer into an
 * accept or decline report. The static open entry point builds a TryAssignContext for the message,
 * settles any clash with an offer already running, makes the new context the current one and lets
 * the context decide when to launch the screen. The activity then reads that shared current
 * context in onCreate, registers itself as its listener and redraws on timer ticks, data changes
 * and close. Accept, decline and back send the answer, and finishing the screen closes the
 * context, so one screen answers one offer.
 */
package lct.vdispatch.appBase.ui.activities.tryAssign;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.DataHelper;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.JobObject;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.functional.Action;
import lct.vdispatch.appBase.ui.commonComponents.ProgressWheel;
import lct.vdispatch.appBase.ui.core.BaseActivity;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.MoneyUtils;
import lct.vdispatch.appBase.utils.TimeUtils;
import lct.vdispatch.appBase.busServices.plexsuss.CarTypes;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class TryAssignActivity extends BaseActivity implements TryAssignContext.Listener {


    private TextView mTvProgressTime;
    private PulsatorLayout mPulsator;
    private TryAssignContext mTryAssignContext;

    private TextView mTvFromAddressValue, mTvToAddressValue, mTvMinutesToPickup, mTvPaymentCarInfo, mTvPrice;

    /**
     * Does nothing for a null message or one without a job. When an offer for a different job is
     * still open, the new one is declined with "Clock running" and the running offer keeps its
     * screen; closing the rejected context leaves the current one in place because it was never
     * made current. The same job arriving again closes the old context and replaces it. An
     * exception after the context is built declines it, so the dispatcher still gets an answer.
     */
    public static void open(MessageObject msg) {
        if (msg == null) {
            return;
        }
        TryAssignContext context = null;
        try {

            if (msg.Job != null) {
                context = new TryAssignContext(msg);
                if (isOpening()) {
                    if (!TextUtils.equals(TryAssignContext.getCurrent().message.Job.getUniqueId(), msg.Job.getUniqueId())) {
                        context.confirmAssign(false, "Clock running");
                        context.close();
                        return;
                    } else {
                        TryAssignContext.getCurrent().close();
                    }
                }

                context.makeAsCurrent();
                // The context runs the route lookup and calls this action only once it decides the
                // screen should appear, either at once or after the route result.
                context.execute(new Action() {
                    @Override
                    public void run() {
                        openActivity();
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (context != null) {
                context.confirmAssign(false, "Init Clock Failed " + e.toString());
                context.close();
            }
        }
    }

    /**
     * Brings the app to the foreground if needed and finishes an offer screen already on top with
     * no transition, so the new screen replaces it instead of stacking. The application context is
     * used to start the activity when no activity is on top.
     */
    private static void openActivity() {
        if (!App.getAppContext().isForeground()) {
            App.getAppContext().tryResumeApp(false);
        }

        Context current = App.getAppContext().getTopActivity();
        if (current instanceof TryAssignActivity) {
            final Activity curr = (Activity) current;
            if (!curr.isFinishing()) {
                curr.finish();
            }
            curr.overridePendingTransition(0, 0);
        }

        if (current == null) {
            current = App.getAppContext();
        }
        Intent intent = new Intent(current, TryAssignActivity.class);
        current.startActivity(intent);
    }

    /**
     * True while a current context exists and has not been closed; open uses this to detect a
     * clash with a running offer.
     */
    public static boolean isOpening() {
        TryAssignContext context = TryAssignContext.getCurrent();
        return context != null && !context.isClosed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.try_assign_activity);
        mTryAssignContext = TryAssignContext.getCurrent();
        // A launch that arrives after the offer ended or was replaced closes at once.
        if (mTryAssignContext == null || mTryAssignContext.isClosed()) {
            finish();
            return;
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        final ProgressWheel progressWheel = findViewById(R.id.pw_spinner);
        mTvProgressTime = findViewById(R.id.tvProgressTime);
        mPulsator = findViewById(R.id.pulsator);

        mTvFromAddressValue = findViewById(R.id.tvFromAddressValue);
        mTvToAddressValue = findViewById(R.id.tvToAddressValue);
        mTvMinutesToPickup = findViewById(R.id.tvMinutesToPickup);
        mTvPaymentCarInfo = findViewById(R.id.tvPaymentCarInfo);
        mTvPrice = findViewById(R.id.tvPrice);

        // The wheel resumes where the clock already is: with a 10 s offer and 3000 ms elapsed,
        // from is 3000 / 10000 × 360 = 108 degrees, and the animation sweeps to 360 over the
        // remaining 7000 ms. The values are floats so the ratio is not cut to zero by integer
        // division.
        long duration = mTryAssignContext.getRemainingMillis();
        float origin = mTryAssignContext.getCurrentMillis();
        float totalDuration = mTryAssignContext.getTotalMillis();
        float from = origin / totalDuration * 360;
        ValueAnimator spinAnimator = ValueAnimator.ofFloat(from, 360).setDuration(duration);
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progressWheel.setProgress((Float) valueAnimator.getAnimatedValue());
                ViewCompat.postInvalidateOnAnimation(progressWheel);
            }
        });
        spinAnimator.start();

        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        // enableTimer does nothing if the clock already runs, so a recreated screen keeps the
        // original countdown; the two direct calls paint the current seconds and job data without
        // waiting for the next tick.
        mTryAssignContext.setListener(this);
        mTryAssignContext.enableTimer();
        onTimerChange(mTryAssignContext, mTryAssignContext.getCurrentSeconds());
        onDataChanged(mTryAssignContext);
    }

    @Override
    protected void onDestroy() {
        // Only detaches here; the context stays open, so a screen recreated without finish can
        // pick it up again from getCurrent.
        if (mTryAssignContext != null) {
            mTryAssignContext.removeListener(this);
            mTryAssignContext = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The listener is removed before close so that close does not call onClosed back into this
        // method.
        if (mTryAssignContext != null) {
            mTryAssignContext.removeListener(this);
            mTryAssignContext.close();
            mTryAssignContext = null;
        }
        super.finish();
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
    }

    public void btnOk_Clicked(View v) {
        onUserConfirmAssign(true);
    }

    public void btnCancel_Clicked(View v) {
        onUserConfirmAssign(false);
    }

    @Override
    public void onBackPressed() {
        onUserConfirmAssign(false);
    }

    /**
     * confirmAssign reports the answer and closes the context itself. Removing the listener first
     * keeps that close from re-entering finish, and finish then only runs the platform finish
     * because the field is already null.
     */
    private void onUserConfirmAssign(boolean isOk) {
        if (mTryAssignContext != null) {
            mTryAssignContext.removeListener(this);
            mTryAssignContext.confirmAssign(isOk, "User Confirm");
            mTryAssignContext.close();
            mTryAssignContext = null;
        }

        finish();
    }

    @Override
    public void onTimerChange(TryAssignContext context, int currentSeconds) {
        // Callbacks from any context other than the one this screen holds are ignored.
        if (mTryAssignContext != context) {
            return;
        }

        if (mTvProgressTime != null) {
            mTvProgressTime.setText(String.valueOf(currentSeconds));
        }

        // Restarting the pulsator on each tick gives one pulse per countdown second.
        if (mPulsator != null) {
            mPulsator.stop();
            mPulsator.start();
        }
    }

    @Override
    public void onClosed(TryAssignContext context) {
        // A context closed by timeout, logout, a route failure or a replacing offer takes its
        // screen down with it.
        if (mTryAssignContext != context) {
            return;
        }

        finish();
    }

    @Override
    public void onDataChanged(TryAssignContext context) {
        if (mTryAssignContext != context) {
            return;
        }

        if (mTvFromAddressValue != null) {
            JobObject job = mTryAssignContext.message.Job;
            // The short description is preferred over the raw pickup address; an empty value on
            // either side shows the bracketed not-provided text.
            String from = TextUtils.isEmpty(job.ShortDesc) ? job.FromAddress : job.ShortDesc;
            final String noAvailableValue = String.format("(%s)", getString(R.string.trip_address_not_provided));
            if (TextUtils.isEmpty(from)) {
                from = noAvailableValue;
            }
            mTvFromAddressValue.setText(from);

            String to = job.ToAddress;
            if (TextUtils.isEmpty(to)) {
                to = noAvailableValue;
            }
            mTvToAddressValue.setText(to);


            // Minutes_to_Pickup is null while the route is still being worked out or when a
            // locally computed estimate was discarded, so "..." shows until a later onDataChanged
            // call.
            if (job.Minutes_to_Pickup != null) {
                mTvMinutesToPickup.setText(TimeUtils.toDurationString(job.Minutes_to_Pickup));
            } else {
                mTvMinutesToPickup.setText("...");
            }

            // Integer.valueOf(...).equals keeps a null CarType from throwing; either that type
            // code or Pay_Via_System counts as a card payment.
            String payment = Integer.valueOf(CarTypes.CREDIT_CARD).equals(job.CarType) || BoolUtils.isTrue(job.Pay_Via_System) ? "Credit Card" : "Cash";
            String car = job.JobType_Name;
            // The switch runs only for a non-null CarType, because switching on a null Integer
            // throws. JobType_Name wins when present, and a code outside these cases leaves car
            // empty so it falls to the any-car string below.
            if (TextUtils.isEmpty(car) && job.CarType != null) {
                switch (job.CarType) {
                    case CarTypes.CREDIT_CARD:
                        car = TextUtils.isEmpty(job.VehicleType_Name) ? "Any Car" : job.VehicleType_Name;
                        break;
                    case CarTypes.HONDA:
                        car = "Honda";
                        break;
                    case CarTypes.SUV:
                        car = "SUV";
                        break;
                    case CarTypes.MINI_VAN:
                        car = "Mini Van";
                        break;
                    case CarTypes.CHILD_SET:
                        car = "Child set";
                        break;
                    case CarTypes.PET:
                        car = "Pet";
                        break;
                    case CarTypes.LINCOLN:
                        car = "Lincoln";
                        break;
                    case CarTypes.VOUCHER_ACCOUNT:
                        car = "Voucher Account";
                        break;
                }
            }
            if (TextUtils.isEmpty(car)) {
                car = getString(R.string.trip_any_car);
            }

            mTvPaymentCarInfo.setText(String.format("%s (%s)", car, payment));

            String currencySymbol = DataHelper.getCurrencySymbol();

            // Only a positive price is formatted; null, zero or negative shows N/A with the
            // currency symbol.
            if (job.Price != null && job.Price > 0) {
                mTvPrice.setText(MoneyUtils.formatMoneyWithSymbol(job.Price, currencySymbol));
            } else {
                mTvPrice.setText(String.format("N/A %s", currencySymbol));
            }
        }
    }
}
