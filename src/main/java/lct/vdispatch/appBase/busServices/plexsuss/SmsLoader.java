/*
 * Downloads the SMS list from the server and replaces all locally stored Sms rows with it,
 * reporting progress as a bolts Task. One shared instance remembers whether a load succeeded and
 * which task is in flight, so repeated calls reuse them unless forced. Database work runs through
 * DataManager.queue, and the task completes only after that queued function finishes.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import bolts.Task;
import bolts.TaskCompletionSource;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.plexsuss.models.DrvSmsListResponseModel;
import lct.vdispatch.appBase.dtos.Sms;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsLoader {
  private static SmsLoader sLoader;

  public static SmsLoader getInstance() {
    if (sLoader == null) {
      sLoader = new SmsLoader();
    }
    return sLoader;
  }

  private boolean mLoaded = false;
  private Task<Boolean> mLoadingTask;

  private SmsLoader() {
  }

  /**
   * Without force, a finished load returns an already-true task and a running one is shared. A
   * faulted, cancelled or completed earlier task falls through to a new request. With force, a new
   * request always starts and replaces mLoadingTask.
   */
  public Task<Boolean> load(boolean force) {
    if (!force) {
      if (mLoaded) {
        return Task.forResult(true);
      }
      else if (mLoadingTask != null) {
        if (!mLoadingTask.isFaulted() && !mLoadingTask.isCancelled() && !mLoadingTask
            .isCompleted()) {
          return mLoadingTask;
        }
      }
    }
    final TaskCompletionSource<Boolean> tcs = new TaskCompletionSource<>();
    mLoadingTask = tcs.getTask();
    PlexsussService service = PlexsussServiceFactory.create(App.getAppContext(), null);
    service.smsList().enqueue(new Callback<DrvSmsListResponseModel>() {
      @Override
      public void onResponse(
          Call<DrvSmsListResponseModel> call,
          final Response<DrvSmsListResponseModel> response) {
        DataManager.queue(
            new DataManager.DbFunction() {
              @Override
              public void execute(Realm realm) {
                try {
                  final DrvSmsListResponseModel body = response.body();
                  if (body != null && body.getItems() != null) {
                    // Only a non-empty list replaces the stored rows. Delete and insert share one
                    // transaction, so a failure keeps the old rows. An empty or missing list
                    // leaves the rows and mLoaded as they are, yet the finally block still
                    // completes the task with true.
                    if (body.getItems().size() > 0) {
                      realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                          realm.delete(Sms.class);
                          realm.insert(body.getItems());
                        }
                      });
                      mLoaded = true;
                      tcs.trySetResult(true);
                      return;
                    }
                  }
                }
                catch (Exception e) {
                  e.printStackTrace();
                  tcs.trySetError(e);
                  return;
                }
                finally {
                  // trySetResult does nothing once the task holds a result or an error, so this
                  // takes effect only on paths that have set neither.
                  tcs.trySetResult(true);
                }
              }
            });
      }

      @Override
      public void onFailure(Call<DrvSmsListResponseModel> call, Throwable t) {
        tcs.trySetError(new Exception(t.getMessage(), t));
      }
    });
    return tcs.getTask();
  }
}
