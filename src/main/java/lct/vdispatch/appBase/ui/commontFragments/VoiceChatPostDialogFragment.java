/*
 * Sends a recorded voice file as a chat message for one driver, behind a progress dialog with a
 * cancel button. When no file-data id is known yet, the file is first uploaded as multipart form
 * data to obtain one, and the chat message then carries only that id. mTcs is the one completion
 * source shared by the upload callback, the chat-post continuation and the cancel button, and its
 * task is what the base class waits on. On failure the user is asked to resend, and the new dialog
 * reuses any id already obtained, so a resend after a successful upload skips the upload.
 */
package lct.vdispatch.appBase.ui.commontFragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import io.realm.Realm;

import java.io.File;
import java.util.concurrent.Callable;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprFileDataCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.ChatMessageData;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.Utils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoiceChatPostDialogFragment extends BaseAsyncDialogFragment {

    /**
     * These are plain fields, not fragment arguments, set through create or copied by the resend
     * button; they survive rotation only because the base class retains the instance.
     */
    private long mDriverId;
    private File mFile;
    /**
     * Null until an upload succeeds; once set, a run goes straight to the chat post.
     */
    private String mFileDataId;


    /**
     * Passing a null file makes executeAsync return null, which the base class handles by
     * dismissing at once.
     */
    public static VoiceChatPostDialogFragment create(long driverId, File file, String fileDataId) {
        VoiceChatPostDialogFragment instance = new VoiceChatPostDialogFragment();
        instance.init(driverId, file, fileDataId);
        return instance;
    }

    private void init(long driverId, File file, String fileDataId) {
        this.mDriverId = driverId;
        this.mFile = file;
        this.mFileDataId = fileDataId;
    }

    @Override
    protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
        super.buildDialog(builder, savedInstanceState);

        // Replaces the base title and text; the single button reads Cancel and cancels the shared
        // task, which the base handling turns into a plain dismiss; an upload already in flight is
        // not stopped, but its later outcome changes nothing because the source is already
        // complete.
        builder.title("Microphone")
                .content("Sending..")
                .positiveText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        mTcs.trySetCancelled();
                    }
                });
    }

    /**
     * A completion source completes only once, so every later trySet call returns false and is
     * ignored, which lets the cancel button, the upload callback and the chat post race to finish
     * it.
     */
    private final TaskCompletionSource<Boolean> mTcs = new TaskCompletionSource<Boolean>();

    @Override
    protected Task<Boolean> executeAsync() {
        if (mFile == null) {
            // A null task makes the base class dismiss without any result message.
            return null;
        }
        // The file checks and the upload setup run off the UI thread, and the pending task is
        // returned right away.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    // A missing, unreadable or zero-length recording fails the task without
                    // contacting the server.
                    if (!mFile.exists() || !mFile.canRead() || mFile.length() == 0) {
                        mTcs.trySetError(new Exception("Empty voice message"));
                        return null;
                    }

                    // Stops here if Cancel was pressed before this background step started.
                    if (mTcs.getTask().isCancelled()) return null;
                    if (mFileDataId == null) {
                        // Two multipart fields are sent: target with a fixed value, and the file
                        // itself under the part name avatar.
                        MultipartBody.Part targetRequestBody = MultipartBody.Part.createFormData("target", "driver-voice-chat");
                        RequestBody voiceRequestBody = RequestBody.create(MediaType.parse("image/*"), mFile);
                        MultipartBody.Part voicePart = MultipartBody.Part.createFormData("avatar", mFile.getName(), voiceRequestBody);
                        PlexsussService plexsussService = createPlexsussService();
                        plexsussService.fileDataCreate(targetRequestBody,voicePart)
                                .enqueue(new Callback<DprFileDataCreateResponseModel>() {
                                    @Override
                                    public void onResponse(Call<DprFileDataCreateResponseModel> call, Response<DprFileDataCreateResponseModel> response) {
                                        DprFileDataCreateResponseModel responseModel = response.body();
                                        // A missing body or an empty id counts as a failed upload;
                                        // a good id is stored first, so a later resend can reuse
                                        // it, and only then is the chat post sent.
                                        if (responseModel != null && !TextUtils.isEmpty(responseModel.id)) {
                                            mFileDataId = responseModel.id;
                                            executeChatPost();
                                        } else {
                                            mTcs.trySetError(new Exception("Can not upload"));
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<DprFileDataCreateResponseModel> call, Throwable t) {
                                        // Network and conversion failures are wrapped, with the
                                        // original kept as the cause.
                                        mTcs.trySetError(new Exception(t.getMessage(), t));
                                    }
                                });

                    } else {
                        // The id came from create or from an earlier attempt, so only the chat
                        // message is sent.
                        executeChatPost();
                    }

                } catch (Throwable ex) {
                    // Catches anything thrown while checking the file, building the request or
                    // creating the service.
                    mTcs.trySetError(new Exception(ex.getMessage(), ex));
                }
                return null;
            }
        });

        return mTcs.getTask();
    }


    /**
     * Builds a chat message whose only field set here is the voice file-data id, posts it through
     * the connection for this driver, and maps the outcome onto mTcs as an error, a cancel or
     * true.
     */
    private void executeChatPost() {
        ChatMessageData message = new ChatMessageData();
        message.VoiceFileDataId = mFileDataId;

        JobTransportConnections.get(mDriverId)
                .chatPost(message)
                .continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        try {
                            if (task.isFaulted()) {
                                mTcs.trySetError(task.getError());
                            } else if (task.isCancelled()) {
                                mTcs.trySetCancelled();
                            } else {
                                mTcs.trySetResult(true);
                            }
                        } finally {
                            // Has no effect once one of the branches above has completed the
                            // source; it cancels only if those branches threw.
                            mTcs.trySetCancelled();
                        }
                        return null;
                    }
                });

    }


    /**
     * Opens a Realm on the calling background thread, looks up the driver's details by id and
     * builds the service from them; the Realm is closed in every case before returning.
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

    @Override
    protected void onExecuteFinished(Task<Boolean> task) {
        // Only a fault gets the resend prompt; a cancel or a result goes through the base
        // handling.
        if (task.isFaulted()) {
            // Tag and activity are captured now because this fragment is dismissed below, before
            // the user answers.
            final String tag = getTag();
            final FragmentActivity activity = getActivity();
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("Microphone")
                    .setMessage("Something is wrong, \r\nDo you want to re-send voice message ?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry is a fresh fragment under the same tag with the same
                            // driver and file; it also copies mFileDataId, so if the upload gave
                            // an id but the chat post failed, the retry only reposts the message.
                            VoiceChatPostDialogFragment repeat = new VoiceChatPostDialogFragment();
                            repeat.mDriverId = mDriverId;
                            repeat.mFile = mFile;
                            repeat.mFileDataId = mFileDataId;
                            repeat.show(activity.getSupportFragmentManager(), tag);
                        }
                    })
                    .setCancelable(false)
                    .create();
            // Back presses and outside touches are both ignored, so the user has to choose Cancel
            // or OK.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            dismiss();
        } else {
            super.onExecuteFinished(task);
        }
    }
}
