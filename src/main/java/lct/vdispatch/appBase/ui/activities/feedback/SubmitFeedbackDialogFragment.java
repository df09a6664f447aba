/*
 * Sends one feedback request to the server while a progress dialog is shown, and that dialog's
 * only button cancels the request. create stores the request and builds a service for the driver.
 * executeAsync enqueues the call and exposes its outcome as a task completed from the network
 * callbacks. onExecuteFinished tells the hosting activity about success through Listener. Every
 * completion uses the try-set methods on the one shared source, so only the first result, error or
 * cancel takes effect.
 */
package lct.vdispatch.appBase.ui.activities.feedback;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprFeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DprFeedbackCreateResponseModel;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.ui.core.BaseAsyncDialogFragment;
import lct.vdispatch.appBase.utils.BoolUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubmitFeedbackDialogFragment extends BaseAsyncDialogFragment {
  /**
   * Shared by the cancel button and the network callbacks; whichever completes it first wins, and
   * later attempts are ignored.
   */
  private final TaskCompletionSource<Boolean> mTcs = new TaskCompletionSource<>();

  private PlexsussService mPlexsussService;
  private Call<DprFeedbackCreateResponseModel> mCall;
  private DprFeedbackCreateRequestModel mRequestModel;


  public interface Listener {
    void onSubmitFeedbackSuccess();
  }


  public static SubmitFeedbackDialogFragment create(
    DriverDetails driver, DprFeedbackCreateRequestModel requestModel) {

    SubmitFeedbackDialogFragment result = new SubmitFeedbackDialogFragment();
    result.init(driver, requestModel);
    return result;
  }

  private void init(DriverDetails driver, DprFeedbackCreateRequestModel requestModel) {
    mRequestModel = requestModel;
    mPlexsussService = PlexsussServiceFactory.create(App.getAppContext(), driver);
  }

  @Override
  protected void buildDialog(MaterialDialog.Builder builder, Bundle savedInstanceState) {
    super.buildDialog(builder, savedInstanceState);

    // The positive button is labelled cancel and cancels both the task and the HTTP call.
    builder
      .positiveText(android.R.string.cancel)
      .onPositive(new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
          try {
            mTcs.trySetCancelled();
            //noinspection ConstantConditions
            if (mCall != null) {
              mCall.cancel();
            }
          } catch (Exception e) {
            // do nothing
          }
          dialog.dismiss();
        }
      });
  }

  @Override
  protected Task<Boolean> executeAsync() {
    // Without a request or a service nothing is sent, and null is returned instead of a task.
    if (mRequestModel == null || mPlexsussService == null) {
      return null;
    }

    mCall = mPlexsussService.feedbackCreate(mRequestModel);
    mCall.enqueue(new Callback<DprFeedbackCreateResponseModel>() {
      @Override
      public void onResponse(Call<DprFeedbackCreateResponseModel> call, Response<DprFeedbackCreateResponseModel> response) {
        // a 404 for an app rating report is treated as success
        if (response.code() == 404 && mRequestModel.app_rating != null) {
          mTcs.trySetResult(true);
          return;
        }

        DprFeedbackCreateResponseModel responseModel = response.body();
        // Success needs a body with a non-empty Id. Any other status or body gives false rather
        // than an error.
        boolean result = responseModel != null && !TextUtils.isEmpty(responseModel.Id);
        mTcs.trySetResult(result);
      }

      @Override
      public void onFailure(Call<DprFeedbackCreateResponseModel> call, Throwable e) {
        // A network or conversion failure completes the task with an error that wraps the original
        // throwable.
        mTcs.trySetError(new Exception(e.getMessage(), e));
      }
    });


    return mTcs.getTask();
  }

  @Override
  protected void onExecuteFinished(Task<Boolean> task) {
    super.onExecuteFinished(task);

    // A cancelled task, or a false or null result, is not success. Only a true result notifies the
    // activity, and only if the activity implements Listener.
    boolean success = !task.isCancelled() && BoolUtils.isTrue(task.getResult());
    if (success) {
      FragmentActivity activity = getActivity();
      if (activity instanceof Listener) {
        ((Listener) activity).onSubmitFeedbackSuccess();
      }
    }
  }
}
