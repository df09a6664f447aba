/*
 * Runs a subclass's asynchronous job while a progress dialog is shown, then closes the dialog
 * after a short result message. The job starts on the first onResume, and the task is kept in the
 * retained instance so a rotation does not restart it. Completion is checked both from a UI-thread
 * continuation and on every onResume, so a result that arrives while the dialog is paused is
 * handled when it returns. mWillDismiss marks that a result has been handled and the dialog is
 * closing, which keeps the result from being handled twice.
 */
package lct.vdispatch.appBase.ui.core;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.BoolUtils;

public abstract class BaseAsyncDialogFragment extends BaseDialogFragment {
    private static final String TAG = "AsyncDialog";

    /**
     * Null until the first onResume; once a non-null task is stored it is never replaced.
     */
    private Task<Boolean> mTask;
    private boolean mWillDismiss;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained so mTask and the running job survive configuration changes; BaseDialogFragment
        // closes the old dialog window each time the view is torn down.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final Dialog createDialog(Bundle savedInstanceState) {
        setCancelable(false);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(R.string.dlg_base_progress_title)
                .content(R.string.dlg_base_progress_message)
                .progress(true, 0)
                .cancelable(true)
                .canceledOnTouchOutside(true);
        // Subclasses change the default title and text here before the dialog is shown.
        buildDialog(builder, savedInstanceState);
        return builder.show();
    }

    /**
     * Returns the task to wait for, or null to dismiss right away; onResume turns an exception
     * thrown here into a faulted task.
     */
    protected abstract Task<Boolean> executeAsync();

    protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTask == null) {
            try {
                mTask = executeAsync();
            } catch (Throwable ex) {
                // A synchronous throw becomes a faulted task, so it reaches onExecuteFinished like
                // any other failure.
                mTask = Task.forError(new Exception(ex.getMessage(), ex));
            }

            if (mTask != null) {
                mTask.continueWith(new Continuation<Boolean, Object>() {
                    @Override
                    public Object then(Task<Boolean> task) throws Exception {
                        // A completion that arrives while not resumed is handled by checkFinish on
                        // the next onResume; one that checkFinish below already handled is left.
                        if (isResumed() && !mWillDismiss) {
                            checkFinish();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                // No task means there is nothing to wait for, so the dialog closes at once.
                dismiss();
            }
        }
        // Runs on every resume, including the first, in case the task finished or a dismiss was
        // deferred while the dialog was paused.
        checkFinish();
    }

    /**
     * Default outcome handling: a cancel dismisses without a message, a result that BoolUtils
     * reports as false or null shows the error text or Failed, and any other result shows Success
     * before the delayed dismiss; subclasses override this to react differently.
     */
    protected void onExecuteFinished(Task<Boolean> task) {
        Exception ex = task.getError();
        if (ex != null) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
        }

        if (task.isCancelled()) {
            dismiss();
        } else if (BoolUtils.isFalseOrNull(task.getResult())) {
            if (ex != null) {
                setMessageAndDismiss(ex.getLocalizedMessage());
            } else {
                setMessageAndDismiss("Failed");
            }
        } else {
            setMessageAndDismiss("Success");
        }
    }

    private void checkFinish() {
        if (mWillDismiss) {
            dismiss();
            return;
        }
        // Only a finished task is passed on; one still running is left to the continuation set in
        // onResume.
        if (mTask != null && (mTask.isCancelled() || mTask.isFaulted() || mTask.isCompleted())) {
            onExecuteFinished(mTask);
        }
    }

    /**
     * mWillDismiss is set at once so no later check passes the result on again; the message
     * appears after 200 ms and the dismiss follows 500 ms after that, about 700 ms in all. new
     * Handler() binds to the calling thread's looper, so this is called from a thread that has
     * one, such as the UI thread.
     */
    public void setMessageAndDismiss(String message) {
        mWillDismiss = true;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MaterialDialog dlg = (MaterialDialog) getDialog();
                // With no dialog there is nothing to update; mWillDismiss is already set, so
                // checkFinish dismisses on the next resume.
                if (dlg == null) {
                    return;
                }
                TextView tv = dlg.getContentView();
                if (tv != null) {
                    tv.setText(message);
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWillDismiss = true;
                        // While paused the dismiss is skipped, and onResume's checkFinish sees
                        // mWillDismiss and dismisses then.
                        if (isResumed()) {
                            dismiss();
                        }
                    }
                }, 500);
            }
        }, 200);
    }

    /**
     * Changes the dialog text without dismissing it; posting to the main looper lets a background
     * job call it.
     */
    public void setMessage(String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MaterialDialog dlg = (MaterialDialog) getDialog();
                if (dlg == null) {
                    return;
                }
                TextView tv = dlg.getContentView();
                if (tv != null) {
                    tv.setText(message);
                }
            }
        });
    }
}
