/*
 * Records microphone audio to an .m4a file in the app's private "recording" folder. The
 * constructor configures a MediaRecorder. openAsync() prepares and starts it once on the shared
 * serial AsyncTask executor, and stopAsync(), also once, waits for any open to finish before
 * stopping and releasing the recorder. Status moves from OPENING to RECORDING, then STOPPING to
 * STOPPED, and an ERROR is never overwritten. Opening after a stop request is refused.
 */
package lct.vdispatch.appBase.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lct.vdispatch.appBase.R;

public class MicrophoneRecorder {

    /**
     * The counter gives each recorder in the process a distinct file name. It restarts at zero
     * with each process, which is why an existing file with the same name is deleted.
     */
    private static AtomicInteger sCounter = new AtomicInteger();
    private final File mOutput;
    private final MediaRecorder mMediaRecorder;
    private Task<Void> mStopTask;
    private volatile Status mStatus;
    /**
     * This flag lets stop and release run once, whichever path reaches cleanup first.
     */
    private AtomicBoolean mCleanedRecorder = new AtomicBoolean();
    private Task<Void> mOpenTask;

    public MicrophoneRecorder(File output) {
        mOutput = output;
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // The calls follow the order MediaRecorder requires: source, then output format, then file
        // and encoder settings.
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Without an output file, prepare fails and the open reports the error.
        if (output != null) {
            mMediaRecorder.setOutputFile(output.getAbsolutePath());
        }
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setAudioChannels(1);
    }

    public static MicrophoneRecorder create(Context context) {
        // The file is null if the folder cannot be created; the recorder is still returned and
        // fails later at prepare.
        final File file = newOutputFilePath(context);
        return new MicrophoneRecorder(file);
    }

    //region output file

    private static File newOutputFilePath(Context context) {
        // recording
        final File recordingDirectory = new File(context.getFilesDir(), "recording");
        if (!recordingDirectory.exists()) {
            if (!recordingDirectory.mkdirs()) {
                DialogUtils.showToast(context, "Can not create temp directories", Toast.LENGTH_SHORT);
                return null;
            }
        }

        // For example, the third recorder in the process writes to "record 3.m4a".
        final int counter = sCounter.incrementAndGet();
        // create temp output file
        final File outputFile = new File(recordingDirectory, "record " + counter + ".m4a");
        if (outputFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }
        outputFile.deleteOnExit();
        return outputFile;
    }

    /**
     * Returns true only if the permission is already granted. Otherwise it starts the system
     * request and returns false, and the answer arrives in the activity's permission callback with
     * requestCode.
     */
    public static boolean checkPermissions(Activity context, int requestCode) {
        final int permissionResult = ContextCompat
            .checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
            return false;
        }
        return true;
    }

    public static void onRequestPermissionsResult(final Activity context) {
        // This is meant for after a denial: a false rationale flag then means the system will not
        // ask again, so only the Settings app can grant access.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(context,
            Manifest.permission.RECORD_AUDIO)) {
            // Permission denied with checking "Do not ask again".
            new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.ask_user_allow_use_microphone_on_setting_app)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.openSettingApp(((Dialog) dialog).getContext());
                    }
                })
                .show();
        }
    }

    public File getOutput() {
        return mOutput;
    }

    public Status getStatus() {
        // The status is null until openAsync() or stopAsync() first sets it.
        return mStatus;
    }

    public Task<Void> openAsync() {
        // Repeated opens return the same task, but any open after stopAsync() throws.
        if (mStopTask != null) {
            throw new IllegalStateException("Stop is called");
        }
        final Task<Void> openTask = mOpenTask;
        if (openTask != null) {
            return openTask;
        }
        // OPENING is set on the caller's thread so the status is visible before the background
        // task runs.
        mStatus = Status.OPENING;
        final MediaRecorder mediaRecorder = mMediaRecorder;
        // SERIAL_EXECUTOR is shared process-wide, so prepare, start and stop of all recorders run
        // one at a time.
        return mOpenTask = Task.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                    mStatus = Status.RECORDING;
                } catch (Throwable e) {
                    // On failure the recorder is released at once and the task faults with the
                    // original error as its cause.
                    mStatus = Status.ERROR;
                    cleanMediaRecorder();
                    throw new Exception(e.getMessage(), e);
                }

                return null;
            }
        }, AsyncTask.SERIAL_EXECUTOR);
    }

    public Task<Void> stopAsync() {
        final Task<Void> stopTask = mStopTask;
        if (stopTask != null) {
            return stopTask;
        }
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        mStopTask = tcs.getTask();
        // An ERROR from a failed open stays visible after stop.
        if (mStatus != Status.ERROR) {
            mStatus = Status.STOPPING;
        }
        final Task<Void> openTask = mOpenTask;
        if (openTask != null) {
            // stop after the open task has finished
            openTask.continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    try {
                        cleanMediaRecorder();
                        if (mStatus != Status.ERROR) {
                            mStatus = Status.STOPPED;
                        }
                    } finally {
                        // The finally block makes the returned stop task complete even if cleanup
                        // throws.
                        tcs.trySetResult(null);
                    }
                    return null;
                }
            });
        } else {
            // With no open ever started, cleanup runs on the serial executor. The field then holds
            // this call task, which is what callers get.
            mStopTask = Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    try {
                        cleanMediaRecorder();
                        if (mStatus != Status.ERROR) {
                            mStatus = Status.STOPPED;
                        }
                    } finally {
                        tcs.trySetResult(null);
                    }

                    return null;
                }
            }, AsyncTask.SERIAL_EXECUTOR);
        }
        return mStopTask;
    }

    private void cleanMediaRecorder() {
        // compareAndSet makes cleanup run once even if a failed open and stopAsync both reach it.
        // stop() throws when the recorder never started or got no data; the status then becomes
        // ERROR, as the output is no recording, and release() still runs.
        if (mCleanedRecorder.compareAndSet(false, true)) {
            try {
                mMediaRecorder.stop();
            } catch (Throwable ex) {
                mStatus = Status.ERROR;
            }
            try {
                mMediaRecorder.release();
            } catch (Throwable ex) {
                // skip
            }
        }
    }

    public boolean isStopRequested() {
        // This is true as soon as stopAsync() is called, before the stop has finished.
        return mStopTask != null;
    }

    public enum Status {
        INIT,
        OPENING,
        RECORDING,
        STOPPING,
        STOPPED,
        ERROR,
    }
}
