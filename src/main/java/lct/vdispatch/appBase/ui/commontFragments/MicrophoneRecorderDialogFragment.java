/*
 * Records a short voice message while a view is held down, then uploads it and posts it to the
 * driver's chat. setupView attaches a touch listener that shows the dialog fragment on press and
 * calls requestStopRecording on release. The fragment opens the MicrophoneRecorder, and a Handler
 * timer ticks once a second, counting down from 30 seconds or from the driver's stop delay.
 * Stopping goes through performStopRecording, which chains uploadFileData and then sendChatMessage
 * for recordings over 100 ms. Shared flags let recorder callbacks, timer ticks and touch events
 * agree on state, and a failed upload or post ends in a prompt to resend.
 */
package lct.vdispatch.appBase.ui.commontFragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;

import io.realm.Realm;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprFileDataCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.ChatMessageData;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.BaseDialogFragment;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.MicrophoneRecorder;
import lct.vdispatch.appBase.utils.StopWatch;
import lct.vdispatch.appBase.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class MicrophoneRecorderDialogFragment extends BaseDialogFragment {
    /**
     * Hard cap on one recording: the timer stops after this many ticks, and requestRecording
     * refills the countdown from it minus the seconds already recorded.
     */
    private static final int MAX_RECORDING_SECONDS = 30;

    /**
     * Delivers MSG_TIMER once a second to onTimer; MyHandler calls the no-argument Handler
     * constructor, so it runs on the looper of the thread that constructs the fragment.
     */
    private final Handler mHandler = new MyHandler(this);
    private static final int MSG_TIMER = 100;

    /**
     * Created once in createDialog; until then getStatusMessage treats the state as INIT.
     */
    private MicrophoneRecorder mMicrophoneRecorder;
    private long mDriverId;
    private StopWatch mStopWatch;
    /**
     * Timer ticks since recording began, compared against MAX_RECORDING_SECONDS.
     */
    private int mRecordingSeconds;
    /**
     * Countdown shown in the status text; set to 30 when recording starts, or to the stop delay
     * once the button is released.
     */
    private int mRecordingRemainingSeconds;
    /**
     * Seconds recording continues after release, never negative; 0 means release stops at once and
     * the dialog stays cancelable and touch-modal.
     */
    private int mRecordingStopDelays;
    /**
     * Set when the button is released and cleared when it is pressed again during the delay
     * window.
     */
    private boolean mRequestStopRecording;
    private boolean mDismissRequested;
    /**
     * Set when a stopped recording goes to upload and cleared only if the file check fails; while
     * set, stop and record requests are ignored.
     */
    private boolean mIsSending;
    /**
     * Set on the first call to performStopRecording, so the microphone-open continuation, if it
     * finishes later, stops instead of starting the timer.
     */
    private boolean mPerformStopRecordingRequested;


    /**
     * Example: a driver stop delay of -3 is clamped to 0, so releasing the button stops recording
     * immediately.
     */
    public static MicrophoneRecorderDialogFragment create(DriverDetails driver) {
        MicrophoneRecorderDialogFragment fragment = new MicrophoneRecorderDialogFragment();
        fragment.mDriverId = driver.getId();
        fragment.mRecordingStopDelays = Math.max(0, driver.getAudioRecorderStopDelays());
        return fragment;
    }

    /**
     * Attaches a push-to-talk listener to the view; the fragment is found through activityUniqTag,
     * so each activity needs its own tag, and recordAudioPermissionRequestCode is passed to the
     * permission check.
     */
    public static void setupView(FragmentActivity activity, DriverDetails driver, View view, String activityUniqTag, int recordAudioPermissionRequestCode) {
        // Weak reference so the touch listener does not keep the activity alive
        final WeakReference<FragmentActivity> weakActivity = new WeakReference<FragmentActivity>(activity);
        view.setOnTouchListener(new View.OnTouchListener() {
            // The fragment shown by the latest press; show() commits a fragment transaction that
            // runs later, so findFragmentByTag may miss a just-shown fragment on release.
            private WeakReference<MicrophoneRecorderDialogFragment> mWeakLastFragment;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setPressed(true);
                            {
                                FragmentActivity activity = weakActivity.get();
                                if (activity == null) {
                                    return true;
                                }

                                // Without record permission nothing is shown, but the touch is
                                // still consumed.
                                if (MicrophoneRecorder.checkPermissions(activity, recordAudioPermissionRequestCode)) {
                                    // A press during the stop-delay window finds the still-open
                                    // fragment and resumes recording instead of opening a second
                                    // dialog.
                                    MicrophoneRecorderDialogFragment fragment = (MicrophoneRecorderDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activityUniqTag);
                                    if (fragment == null) {
                                        fragment = MicrophoneRecorderDialogFragment.create(driver);
                                        fragment.show(activity.getSupportFragmentManager(), activityUniqTag);
                                    } else {
                                        fragment.requestRecording();
                                    }
                                    mWeakLastFragment = new WeakReference<>(fragment);
                                }
                            }
                            return true;
                        // Release and cancel both stop; with a stop delay this only starts the
                        // final countdown.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            view.setPressed(false);
                            {
                                FragmentActivity activity = weakActivity.get();
                                if (activity == null) {
                                    return true;
                                }

                                MicrophoneRecorderDialogFragment fragment = (MicrophoneRecorderDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(activityUniqTag);
                                if (fragment == null) {
                                    // Fall back to the fragment shown on the last touch down
                                    fragment = mWeakLastFragment.get();
                                    if (fragment == null) {
                                        return true;
                                    }
                                }

                                fragment.requestStopRecording();
                                return true;
                            }
                        // Outside touches are not consumed; any exception in the cases above falls
                        // through to return false.
                        case MotionEvent.ACTION_OUTSIDE:
                            return false;
                        case MotionEvent.ACTION_MOVE:
                            return true;
                    }
                } catch (Exception error) {
                }

                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the recorder and timer state across configuration changes,
        // so onDestroy runs only when the fragment is really removed.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View contentView = getView();
        if (contentView != null) {
            // Deferred to a later pass of the main loop, by which time getDialog returns the built
            // dialog.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    updateWindowStyle(getDialog());
                }
            });
        }
    }

    /**
     * Acts only with a stop delay: FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the
     * windows behind it, so the record button underneath can be pressed again while the countdown
     * runs.
     */
    private void updateWindowStyle(Dialog dialog) {
        try {
            if (dialog == null || mRecordingStopDelays <= 0) {
                return;
            }

            Window window = dialog.getWindow();
            if (window == null) {
                return;
            }

            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            View contentView = getView();
            if (contentView != null) {
                contentView.invalidate();
            }
        } catch (Exception error) {
        }
    }

    @Override
    protected Dialog createDialog(Bundle savedInstanceState) {
        // A dismiss requested earlier, or a recreate from saved state with no recorder, closes the
        // fragment and builds no dialog.
        if (mDismissRequested || (savedInstanceState != null && mMicrophoneRecorder == null)) {
            dismiss();
            return null;
        }

        // The button was released before this dialog could be built, so the recording is stopped
        // rather than shown.
        if (mRequestStopRecording) {
            performStopRecording();
            return null;
        }

        if (mMicrophoneRecorder == null) {
            mMicrophoneRecorder = MicrophoneRecorder.create(getActivity());
            // Opening is asynchronous; the continuation runs on the UI thread and reads flags that
            // may have changed while the microphone was opening.
            mMicrophoneRecorder.openAsync().continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    if (mMicrophoneRecorder.getStatus() == MicrophoneRecorder.Status.RECORDING) {
                        mStopWatch = StopWatch.startNew();
                        mRecordingSeconds = 0;
                        // Example: a release during opening with a 5 s delay gives a 5 s
                        // countdown; a button still held gives 30.
                        mRecordingRemainingSeconds = mRequestStopRecording ? mRecordingStopDelays : MAX_RECORDING_SECONDS;

                        mHandler.removeMessages(MSG_TIMER);
                        // A stop already requested, or a release with no delay, stops without
                        // uploading.
                        if (mPerformStopRecordingRequested || (mRequestStopRecording && mRecordingStopDelays <= 0)) {
                            mMicrophoneRecorder.stopAsync();
                            requestDismissDialog();
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);
                        }
                    } else {
                        // The recorder is not recording, for example after an open error: close
                        // only if the user has already let go.
                        if (mRequestStopRecording && !mIsSending) {
                            mMicrophoneRecorder.stopAsync();
                            requestDismissDialog();
                        }
                    }

                    updateDialog();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        // Falls back to the opening message because getStatusMessage returns null for STOPPED when
        // nothing is being sent.
        String status = getStatusMessage();
        if (status == null) {
            status = getString(R.string.dlg_micro_status_opening_microphone);
        }

        // With a stop delay the dialog can't be closed by back or an outside touch; the OK button
        // takes over that role.
        boolean cancelable = mRecordingStopDelays <= 0;

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(getString(R.string.dlg_micro_title))
                .content(status)
                .progress(true, 0)
                .autoDismiss(false)
                .cancelable(cancelable)
                .canceledOnTouchOutside(cancelable)
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // While uploading, OK only closes the dialog and the upload continues;
                        // while recording, it stops and sends.
                        if (mIsSending) {
                            requestDismissDialog();
                        } else if (mMicrophoneRecorder.getStatus() == MicrophoneRecorder.Status.RECORDING) {
                            performStopRecording();
                        }
                    }
                });

        setCancelable(cancelable);
        Dialog dlg = builder.build();
        // Applies the non-modal flag to the new dialog; onViewCreated applies it again later.
        updateWindowStyle(dlg);
        dlg.show();
        return dlg;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the status text and button, and carries out a dismiss requested while the
        // fragment was paused, which requestDismissDialog could not do then.
        updateDialog();

        if (mDismissRequested) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Sends a recording still in progress through the same stop path when the fragment is
        // destroyed.
        performStopRecording();

        super.onDestroy();
    }

    /**
     * Central stop path: decides between uploading, discarding and only closing.
     */
    private void performStopRecording() {
        // Set before any check so that a microphone still opening sees it and stops.
        mPerformStopRecordingRequested = true;

        // A second stop during an upload does nothing.
        if (mIsSending) {
            return;
        }

        if (mMicrophoneRecorder == null || mDismissRequested) {
            requestDismissDialog();
            return;
        }

        switch (mMicrophoneRecorder.getStatus()) {
            case RECORDING:
                if (mStopWatch != null) {
                    mStopWatch.stop();
                }

                // Recordings of 100 ms or less count as empty: the recorder stops, a toast shows
                // and nothing is uploaded. Example: a tap released after 80 ms is discarded.
                if (mStopWatch != null && mStopWatch.getTotalMillis() > 100) {
                    // Marked before the asynchronous stop so that taps and timer ticks are
                    // ignored; uploadFileData runs only after the recorder's stop task finishes.
                    mIsSending = true;
                    mMicrophoneRecorder.stopAsync().continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            uploadFileData();
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                    updateDialog();
                } else {
                    mMicrophoneRecorder.stopAsync();
                    DialogUtils.showToast(getActivity(), "Empty voice!", Toast.LENGTH_SHORT);
                    requestDismissDialog();
                }
                break;
            default:
                requestDismissDialog();
                break;
        }
    }

    /**
     * Uploads the recorded file as multipart form data; on success the returned id is posted as a
     * chat message, otherwise the dialog closes and a resend is offered with no file data id.
     */
    private void uploadFileData() {
        final File file = mMicrophoneRecorder.getOutput();
        // A failed recording, or a missing, unreadable or zero-length file, shows a toast and
        // uploads nothing.
        if (mMicrophoneRecorder.getStatus() == MicrophoneRecorder.Status.ERROR
                || !file.exists() || !file.canRead() || file.length() == 0L) {
            DialogUtils.showToast(getActivity(), "Empty voice!", Toast.LENGTH_SHORT);
            mIsSending = false;
            requestDismissDialog();
            return;
        }

        // Two form parts are sent: a target field, and the audio file under the avatar name with
        // its own file name.
        MultipartBody.Part target = MultipartBody.Part.createFormData("target", "driver-voice-chat");
        MultipartBody.Part avatar = MultipartBody.Part.createFormData("avatar", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
        PlexsussService plexsussService = createPlexsussService();
        plexsussService.fileDataCreate(target, avatar).enqueue(new retrofit2.Callback<DprFileDataCreateResponseModel>() {
            @Override
            public void onResponse(Call<DprFileDataCreateResponseModel> call, Response<DprFileDataCreateResponseModel> response) {
                DprFileDataCreateResponseModel responseModel = response.body();
                // A response without a body or with an empty id is treated like a failure.
                if (responseModel != null && !TextUtils.isEmpty(responseModel.id)) {
                    sendChatMessage(file, responseModel.id);
                    return;
                }
                // Posted through mHandler so the dismiss and the resend prompt run on the
                // fragment's looper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestDismissDialog();
                        App.getAppContext().runOnForeground(new ResumeSendChatMessageRunnable(mDriverId, file, null));
                    }
                });
            }

            @Override
            public void onFailure(Call<DprFileDataCreateResponseModel> call, Throwable error) {
                requestDismissDialog();
                App.getAppContext().runOnForeground(new ResumeSendChatMessageRunnable(mDriverId, file, null));
            }
        });
    }

    /**
     * Repeatable close: stops the recorder, and dismisses now if resumed; otherwise onResume
     * dismisses later. Any exception is swallowed.
     */
    public void requestDismissDialog() {
        try {
            mDismissRequested = true;
            if (mMicrophoneRecorder != null) {
                mMicrophoneRecorder.stopAsync();
            }
            if (isResumed()) {
                dismiss();
            }
        } catch (Exception error) {
        }
    }

    /**
     * Posts the uploaded file id as a voice chat message; the dialog closes either way, and a
     * failed post offers a resend carrying the id already received.
     */
    private void sendChatMessage(final File file, final String fileDataId) {
        ChatMessageData message = new ChatMessageData();
        message.VoiceFileDataId = fileDataId;
        JobTransportConnections.get(mDriverId).chatPost(message).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                requestDismissDialog();
                if (task.isFaulted()) {
                    App.getAppContext().runOnForeground(new ResumeSendChatMessageRunnable(mDriverId, file, fileDataId));
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Looks up the driver by mDriverId in a new Realm instance and builds the service from it; the
     * instance is closed in finally.
     */
    private PlexsussService createPlexsussService() {
        Realm realm = Realm.getDefaultInstance();

        try {
            DriverDetails driverDetails = realm.where(DriverDetails.class).equalTo("id", mDriverId).findFirst();
            return PlexsussServiceFactory.create(App.getAppContext(), driverDetails);
        } finally {
            Utils.closeQuietly(realm);
        }
    }

    /**
     * Called on a new press during the stop-delay window: cancels the pending stop and refills the
     * countdown with the time left under the cap. Example: after 12 s recorded it becomes 18; at
     * 30 s it is left unchanged.
     */
    public void requestRecording() {
        if (mDismissRequested || mIsSending) {
            return;
        }

        mRequestStopRecording = false;

        int remainingSeconds = MAX_RECORDING_SECONDS - mRecordingSeconds;
        if (remainingSeconds > 0) {
            mRecordingRemainingSeconds = remainingSeconds;
        }
        updateDialog();
    }

    /**
     * Called on release; ignored once dismissing or sending.
     */
    public void requestStopRecording() {
        if (mDismissRequested || mIsSending) {
            return;
        }

        mRequestStopRecording = true;

        // With a delay, recording continues and the countdown shrinks to the delay, unless fewer
        // seconds remain under the cap. Example: delay 5 at 10 s recorded gives 5; at 27 s only 3
        // remain, so the countdown keeps its value.
        if (mRecordingStopDelays > 0) {
            int remainingSeconds = MAX_RECORDING_SECONDS - mRecordingSeconds;
            if (remainingSeconds >= mRecordingStopDelays) {
                mRecordingRemainingSeconds = mRecordingStopDelays;
            }
            updateDialog();
        } else {
            // No delay: release stops and sends at once.
            performStopRecording();
        }
    }

    /**
     * Refreshes the status text and the OK button; does nothing when no dialog exists and swallows
     * any error.
     */
    private void updateDialog() {
        try {
            MaterialDialog dialog = (MaterialDialog) getDialog();
            if (dialog == null) {
                return;
            }

            // A null status leaves the current text in place.
            String status = getStatusMessage();
            if (status != null) {
                TextView contentView = dialog.getContentView();
                if (contentView != null) {
                    contentView.setText(status);
                }
            }

            MDButton positiveButton = dialog.getActionButton(DialogAction.POSITIVE);
            if (positiveButton != null) {
                // OK shows only with a stop delay: relabelled to send in the background while
                // sending, and plain while the release countdown runs; otherwise it is hidden.
                if (mRecordingStopDelays > 0) {
                    if (mIsSending) {
                        positiveButton.setVisibility(View.VISIBLE);
                        positiveButton.setText(getString(R.string.dlg_micro_btn_send_in_background));
                    } else if (mRequestStopRecording) {
                        positiveButton.setVisibility(View.VISIBLE);
                    } else {
                        positiveButton.setVisibility(View.GONE);
                    }
                } else {
                    positiveButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception error) {
        }
    }

    /**
     * Maps the recorder state to status text; returns null only for STOPPED when not sending.
     */
    private String getStatusMessage() {
        MicrophoneRecorder.Status status = mMicrophoneRecorder != null ? mMicrophoneRecorder.getStatus() : MicrophoneRecorder.Status.INIT;
        switch (status) {
            // STOPPING still shows the countdown.
            case RECORDING:
            case STOPPING:
                return getString(R.string.dlg_micro_status_recording_fmt, mRecordingRemainingSeconds);
            case STOPPED:
                if (mIsSending) {
                    return getString(R.string.dlg_micro_status_sending);
                }
                return null;
            case ERROR:
                return getString(R.string.dlg_micro_status_open_microphone_error);
            default:
                return getString(R.string.dlg_micro_status_opening_microphone);
        }
    }

    /**
     * One timer tick: counts a second, stops at the end of the countdown or at the 30 s cap, and
     * otherwise decrements and reschedules while still recording.
     */
    private void onTimer() {
        if (mMicrophoneRecorder == null || mDismissRequested) {
            return;
        }

        mRecordingSeconds++;
        // Example: a countdown of 2 becomes 1 on one tick and the next tick stops; with the button
        // held from a start of 30, tick 30 reaches the cap.
        if (mRecordingRemainingSeconds <= 1 || mRecordingSeconds >= MAX_RECORDING_SECONDS) {
            performStopRecording();
            return;
        }

        mRecordingRemainingSeconds--;
        updateDialog();

        if (mMicrophoneRecorder.getStatus() == MicrophoneRecorder.Status.RECORDING) {
            mHandler.sendEmptyMessageDelayed(MSG_TIMER, 1000);
        }
    }

    /**
     * Static with a weak owner so that queued timer messages don't keep a destroyed fragment
     * reachable; once the owner is gone, the tick is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<MicrophoneRecorderDialogFragment> mWeakOwner;

        MyHandler(MicrophoneRecorderDialogFragment owner) {
            mWeakOwner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_TIMER:
                    MicrophoneRecorderDialogFragment fragment = mWeakOwner.get();
                    if (fragment != null) {
                        fragment.onTimer();
                    }
                    break;
            }
        }
    }

    /**
     * Prompt offered after an upload or chat post fails; the file and the file data id, which may
     * be null, go to VoiceChatPostDialogFragment for the retry.
     */
    private static class ResumeSendChatMessageRunnable implements Runnable {
        private final long mDriverId;
        private final File mFile;
        private final String mFileDataId;

        ResumeSendChatMessageRunnable(long driverId, File file, String fileDataId) {
            this.mDriverId = driverId;
            this.mFile = file;
            this.mFileDataId = fileDataId;
        }

        @Override
        public void run() {
            try {
                // Shown on whichever activity is on top, not necessarily the one that recorded;
                // other activity types get no prompt.
                Activity activity = App.getAppContext().getTopActivity();
                if (!(activity instanceof FragmentActivity)) {
                    return;
                }

                final FragmentActivity fragmentActivity = (FragmentActivity) activity;
                AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setTitle(R.string.dlg_micro_title)
                        .setMessage(R.string.dlg_micro_send_error_ask_resend)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A random tag lets several resend dialogs coexist.
                                VoiceChatPostDialogFragment.create(mDriverId, mFile, mFileDataId).show(fragmentActivity.getSupportFragmentManager(), UUID.randomUUID().toString());
                            }
                        })
                        .setCancelable(false)
                        .create();
                // Not cancelable, so the user must choose OK or Cancel explicitly.
                dlg.setCancelable(false);
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            } catch (Exception error) {
            }
        }
    }
}
