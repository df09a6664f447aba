/*
 * Takes dispatch-center messages that arrive as JSON over the realtime connection or push, drops
 * empty, incomplete, expired and already-seen ones, and turns the rest into local trip changes and
 * driver-facing feedback. processRawJson parses on DataManager's write executor and hands off to
 * processMessage. processMessage records the message id in Realm, updates trips through
 * processJobMessage, processAndSaveTrip and copyTripDetails, then runs the per-type action:
 * try-assign handling on the main thread, alerts through processChatMessage, or push-token
 * refresh. Every surviving message then goes to the current JobRealTimeManager and to the
 * EventBus. The single instance holds the shared services and a main-thread Handler.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import bolts.CancellationTokenSource;
import bolts.Task;

import com.google.gson.Gson;

import io.realm.Realm;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.SoundService;
import lct.vdispatch.appBase.busServices.TextToSpeechService;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.AlertObject;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.JobObject;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.ChatMessageData;
import lct.vdispatch.appBase.busServices.plexsuss.sr.data.TripStatus;
import lct.vdispatch.appBase.cloudMessaging.CloudMessagingHelper;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.MessageObjectDto;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.functional.Action;
import lct.vdispatch.appBase.messages.DispatchMessage;
import lct.vdispatch.appBase.ui.activities.tryAssign.TryAssignActivity;
import lct.vdispatch.appBase.ui.userInteractions.PushNotificationOptions;
import lct.vdispatch.appBase.ui.userInteractions.UserInteraction;
import lct.vdispatch.appBase.utils.BoolUtils;
import lct.vdispatch.appBase.utils.CommonSpeak;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.Encryptor;
import lct.vdispatch.appBase.utils.GsonFactory;
import lct.vdispatch.appBase.utils.StringUtils;
import lct.vdispatch.appBase.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * This service is to receive new messages from dispatch center, then process them for corresponding solutions (i.e new trip...)
 */
public class DispatchMessageProcessor {

    /**
     * Created on the first getInstance call and kept for the life of the process; every caller
     * shares the same services and handler.
     */
    private static DispatchMessageProcessor sInstance;
    /**
     * Used to move try-assign handling onto the main thread, because that path opens an activity
     * and reads TryAssignActivity state.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static DispatchMessageProcessor getInstance() {
        if (sInstance == null)
            sInstance = new DispatchMessageProcessor();
        return sInstance;
    }

    private final Gson mGson;
    private final EventBus mEventBus;
    private final AppSettings mAppSettings;
    private final SoundService mSoundService;
    private final TextToSpeechService mTextToSpeechService;
    private final UserInteraction mUserInteraction;

    /**
     * Looks up each collaborator singleton once, so the instance keeps the same objects for all
     * later messages.
     */
    private DispatchMessageProcessor() {
        mGson = GsonFactory.create();
        mEventBus = EventBus.getDefault();
        mAppSettings = AppSettings.getInstance();
        mSoundService = SoundService.getInstance();
        mTextToSpeechService = TextToSpeechService.getInstance();
        mUserInteraction = UserInteraction.getInstance();
    }

    /**
     * Can process messages data passing through both realtime connection and push notification
     *
     * @param raw           is a json string for {@link MessageObject}
     * @param transportType is type of {@link DispatchTransportType} differentiating the way we received message
     */
    public void processRawJson(final Long driverId, final String raw, final DispatchTransportType transportType) {

        // A null or empty payload is dropped before any thread hop or parse attempt.
        if (TextUtils.isEmpty(raw))
            return;

        // Parsing and all Realm work run on this executor rather than the caller's thread, which
        // may be a socket or push callback.
        DataManager.WRITE_SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Malformed JSON throws from Gson and is logged by the generic catch below, so
                    // one bad payload never stops later ones; a literal JSON null parses to null
                    // and is skipped.
                    MessageObject message = mGson.fromJson(raw, MessageObject.class);

                    if (message != null)
                        processMessage(driverId, message, transportType);

                } catch (CancellationException ignored) {
                    // ignored
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void processMessage(final Long driverId, final MessageObject message, final DispatchTransportType transportType) {

        try {

            // Messages without an id, sent time or expiry, or whose expiry is already past, are
            // discarded with no dedup record; for example, one that expired a second ago is
            // dropped here on every delivery.
            if (message == null || message.Id == null || message.SentAt == null || message.ExpiredAt == null || message.ExpiredAt.isBefore(DateTime.now()))
                return;

            // ignore cancel pushes that arrive without job details
            if (TextUtils.equals(message.Type, "JC") && transportType == DispatchTransportType.push && (message.Job == null || message.Id == null))
                return;

            final Realm realm = Realm.getDefaultInstance();
            // Checks for a MessageObjectDto with this id before anything else, so a message
            // delivered by both realtime and push is handled only by whichever copy arrives first.
            try {
                // stop if this message was processed previously
                if (realm.where(MessageObjectDto.class).equalTo("id", message.Id).count() > 0)
                    return;

                // mark it as processed
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The id is recorded before the job and type handling below, so if any
                        // later step throws, the message still counts as processed and a resend
                        // with the same id is ignored.
                        MessageObjectDto dto = new MessageObjectDto();
                        dto.setId(message.Id);
                        dto.setExpireAt(DateTimeHelper.toMillisUtc(message.ExpiredAt));
                        dto.setSentAt(DateTimeHelper.toMillisUtc(message.SentAt));
                        realm.insert(dto);

                        // save the center access token for the driver
                        if (driverId != null && message.CenterInfo != null && !TextUtils.isEmpty(message.CenterInfo.AccessToken)) {

                            DriverDetails driver = realm.where(DriverDetails.class)
                                    .equalTo("id", driverId)
                                    .findFirst();

                            // Writes only when the stored value differs from the incoming token
                            // text; the value stored is the Encryptor output, not the raw token.
                            if (driver != null && !TextUtils.equals(driver.getCenterToken(), message.CenterInfo.AccessToken))
                                driver.setCenterToken(Encryptor.encrypt(message.CenterInfo.AccessToken));
                        }
                    }
                });

                // Trip storage runs before the per-type actions, so the try-assign UI, the
                // realtime manager and EventBus subscribers see the trip already saved. The open
                // Realm is shared with that step.
                if (message.Job != null)
                    processJobMessage(driverId, message, transportType, realm);

                // Switching on a null Type throws NullPointerException; the outer catch logs it,
                // and the realtime manager and EventBus are then skipped for that message.
                switch (message.Type) {
                    case "JTA":
                    case "JTAWA":

                        // handleTryAssignQueued reads activity state and may open
                        // TryAssignActivity, so it is posted to the main looper instead of running
                        // on the executor.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleTryAssignQueued(message);
                            }
                        });
                        break;
                    // Alerts are mapped into the chat-message pipeline, which handles sound,
                    // speech, push and dialog.
                    case "AL": {
                        if (message.Alert != null)
                            processAlertMessage(message);
                    }
                    break;
                    // A token-refresh request forces push re-registration, but only when it names
                    // no old token or names the one this device holds; a request aimed at a stale
                    // token leaves registration alone.
                    case "PTR": {

                        String lastToken = null;
                        if (message.RefreshTokenInfo != null && message.RefreshTokenInfo.OldToken != null)
                            lastToken = message.RefreshTokenInfo.OldToken;

                        // only re-register when no old token is given or it matches the current one
                        if (lastToken == null || TextUtils.equals(lastToken, CloudMessagingHelper.getInstance().getToken(App.getAppContext())))
                            CloudMessagingHelper.getInstance().registerPushNotification(App.getAppContext(), true);
                    }
                    break;
                }

                // Every message that passed the checks above, whatever its type, reaches the
                // active JobRealTimeManager if one exists.
                JobRealTimeManager jobRealTimeManager = JobRealTimeManagers.current();
                if (jobRealTimeManager != null)
                    jobRealTimeManager.processMessage(message);

                // Posted from the executor thread after all Realm writes for this message have
                // been made.
                mEventBus.post(new DispatchMessage(message));
            } finally {
                // Closes the Realm on every path out of the block, including the early return for
                // duplicates.
                Utils.closeQuietly(realm);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between the interactive try-assign screen and the queued confirm manager. A
     * TryAssignViewType of "Dialog" (any case) forces the screen. A driver whose current trip
     * cannot be server-assigned also gets the screen. Otherwise the confirm manager receives the
     * message. Auto-confirm is allowed only when TryAssignActivity is not open and the manager is
     * neither running nor pending. For example, an idle manager with the screen closed gets the
     * reason "Auto: { Clock Running: false; queueBusy: false}" and true.
     */
    private void handleTryAssignQueued(MessageObject message) {
        try {

            boolean isDialogView = message.Job != null && "Dialog".equalsIgnoreCase(message.Job.TryAssignViewType);

            if (!isDialogView) {
                AppSessionManager.DriverSession session = AppSessionManager.currentSession();

                if (session != null) {

                    boolean showDialogViewWhenCurrentTripRunning = false;

                    // A separate Realm is opened here because this code runs on the main thread,
                    // and Realm instances cannot be shared across threads.
                    Realm localRealm = null;

                    try {

                        localRealm = Realm.getDefaultInstance();

                        DriverDetails driverDetails = localRealm.where(DriverDetails.class)
                                .equalTo("id", session.getDriverId())
                                .findFirst();

                        if (driverDetails != null) {
                            Trip currentTrip = driverDetails.getApp_CurrentTrip();

                            // A current trip that cannot be server-assigned means the driver is
                            // busy with it, so the offer falls back to the interactive screen
                            // rather than being auto-confirmed.
                            showDialogViewWhenCurrentTripRunning = (currentTrip != null && !currentTrip.canServerAssignToDrivers());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (localRealm != null) {
                            localRealm.close();
                        }
                    }

                    if (showDialogViewWhenCurrentTripRunning) {
                        isDialogView = true;
                    }
                }
            }

            if (isDialogView) {
                TryAssignActivity.open(message);
            } else {

                JobAssignConfirmManager jobAssignConfirmManager = JobAssignConfirmManagers.current();

                if (jobAssignConfirmManager != null) {
                    boolean clockRunning = TryAssignActivity.isOpening();

                    boolean queueBusy = jobAssignConfirmManager.isRunningOrPending();

                    boolean autoConfirmable = !clockRunning && !queueBusy;

                    jobAssignConfirmManager.jobConfirmAssign(message,
                            String.format("Auto: { Clock Running: %b; queueBusy: %b}", clockRunning, queueBusy),
                            autoConfirmable);
                }
            }
        } catch (Exception e) {
            // Any failure while deciding still hands the message to the confirm manager, with the
            // exception text as the reason and auto-confirm off.
            e.printStackTrace();
            JobAssignConfirmManager jobAssignConfirmManager = JobAssignConfirmManagers.current();

            if (jobAssignConfirmManager != null)
                jobAssignConfirmManager.jobConfirmAssign(message,
                        "Error: " + e.toString(),
                        false);
        }
    }

    /**
     * Speaks the trip's from and to addresses, then shows a short toast and plays the assigned
     * sound. It is posted to the main looper because toasts need a Looper thread and the caller
     * runs inside a Realm transaction on the executor.
     */
    private void notifyToDriverJobUpdate(final MessageObject message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {

                    CommonSpeak.speakTripUpdated(
                            message.Job.FromAddress,
                            message.Job.ToAddress);

                    // The top activity is preferred as the toast context; the application context
                    // is used when no activity is on top.
                    ContextWrapper ctx = App.getAppContext().getTopActivity();

                    if (ctx == null) ctx = App.getAppContext();

                    Toast.makeText(ctx, R.string.your_trip_is_updated, Toast.LENGTH_SHORT).show();

                    SoundService.getInstance().play(ctx, SoundService.JOB_ASSIGNED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds and shows a cancellation push with a sound. It runs on the executor, inside the trip
     * transaction. Both callers in processAndSaveTrip pass a null driver, so the unit number comes
     * from message.Mobile, and nothing is shown when that is missing or empty.
     */
    private void notifyToDriverJobCancelled(final DriverDetails driver, final MessageObject message) {
        try {
            Context ctx = App.getAppContext().getTopActivity();

            if (ctx == null) ctx = App.getAppContext();

            String unitNumber = null;

            if (driver != null)
                unitNumber = driver.getUnitNumber();
            else if (message.Mobile != null)
                unitNumber = message.Mobile.UnitNumber;

            if (TextUtils.isEmpty(unitNumber))
                return;

            JobObject job = message.Job;

            // The pickup text falls back from FromAddress to ShortDesc, then to a "not provided"
            // string; the drop-off falls back straight to that string. Job is non-null here
            // because processJobMessage only runs when message.Job is set.
            String from = job.FromAddress;
            if (TextUtils.isEmpty(from))
                from = job.ShortDesc;

            if (TextUtils.isEmpty(from))
                from = ctx.getString(R.string.trip_address_not_provided);

            String to = job.ToAddress;
            if (TextUtils.isEmpty(to))
                to = ctx.getString(R.string.trip_address_not_provided);

            // Yields three lines, for example "<cancelled text> \r\n<from label>: 12 Main St
            // \r\n<to label>: <not provided text>".
            String content = String.format("%s \r\n%s: %s \r\n%s: %s",
                    ctx.getString(R.string.trip_is_cancelled),
                    ctx.getString(R.string.act_try_assign_from_address), from,
                    ctx.getString(R.string.act_try_assign_to_address), to);

            PushNotificationOptions options = new PushNotificationOptions();
            options.title = message.Mobile.UnitNumber + ", " + ctx.getString(R.string.your_trip_is_cancelled);
            options.message = content;

            // A 15000 ms (15 second) auto-cancel is set only while an activity is in the
            // foreground; in the background the notification has no timeout set.
            if (App.getAppContext().hasForegroundActivities())
                options.cancelAfter = 15000L;

            mUserInteraction.showPushNotification(options);

            SoundService.getInstance().play(App.getAppContext(), SoundService.JOB_CANCELLED);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs processAndSaveTrip through DataManager.executeTransaction on the caller's open Realm,
     * looking the trip up by the job's unique id. A non-null result is passed to onSuccess, which
     * speaks new-trip details only for "JA".
     */
    private void processJobMessage(final Long driverId, final MessageObject message, final DispatchTransportType transportType, final Realm outerRealm) {

        // cancel-by-driver messages are not stored
        if ("JCB".equals(message.Type))
            return;

        DataManager.executeTransaction(outerRealm, new DataManager.SimpleDbTransaction<Trip>() {

            @Override
            public Trip execute(Realm realm) throws Throwable {
                Trip trip = realm.where(Trip.class).equalTo("id", message.Job.getUniqueId()).findFirst();
                return processAndSaveTrip(message, transportType, realm, driverId, trip);
            }

            @Override
            public void onSuccess(Realm realm, Trip trip) {

                if (trip != null) {
                    switch (message.Type) {
                        case "JA":
                            CommonSpeak.speakNewTrip(trip.getFromAddress(), trip.getToAddress());
                            break;
                    }
                }
            }
        });
    }

    /**
     * Applies one job message to the stored trip and returns the trip for the success callback, or
     * null. "JPA" and "JU" only update trips that already exist. "JC" marks a matching trip
     * cancelled. "JTA", "JTAWA" and "JA" create the trip when it is missing. Any other type falls
     * through and returns null.
     */
    private Trip processAndSaveTrip(MessageObject msg, final DispatchTransportType transportType, Realm realm, Long driverId, Trip trip) {

        JobObject job = msg.Job;

        switch (msg.Type) {
            case "JPA":
            case "JU":
                if (trip != null) {
                    copyTripDetails(trip, job);

                    // The driver is told about the change only for trips that cannot be
                    // server-assigned; updates to other trips are stored silently.
                    if (!trip.canServerAssignToDrivers()) {
                        notifyToDriverJobUpdate(msg);
                    }
                }

                return trip;

            case "JC":
                if (trip != null) {

                    DriverDetails driver = trip.getApp_Driver();
                    if (driver != null) {
                        // A cancel for a trip held by a driver applies only when no driver id was
                        // given or it matches, and when the message names no mobile id or that id
                        // equals the driver's unit number. Otherwise nothing changes and null is
                        // returned.
                        if (driverId == null || driver.getId() == driverId) {
                            // ignore if replayed message doesn't match with current trip
                            if (msg.Mobile == null || msg.Mobile.Id == null || TextUtils.equals(msg.Mobile.Id, driver.getUnitNumber())) {
                                trip.setStatus(TripStatus.Cancelled_By_System);
                                trip.setApp_Cancelled(true);
                                notifyToDriverJobCancelled(null, msg);
                                return trip;
                            }
                        }
                    } else {
                        // A trip with no driver is only flagged cancelled, and its status is left
                        // unchanged. Control then breaks out of the switch, so null is returned
                        // and onSuccess does nothing.
                        trip.setApp_Cancelled(true);
                        notifyToDriverJobCancelled(null, msg);
                    }
                }
                break;

            case "JTA":
            case "JTAWA":
            case "JA":
                if (trip == null) {
                    // Creates the trip with the job's unique id as primary key, so later messages
                    // for the same job find this row.
                    trip = realm.createObject(Trip.class, job.getUniqueId());
                }

                copyTripDetails(trip, msg.Job);

                switch (msg.Type) {

                    case "JTA":
                    case "JTAWA":
                        // A try-assign offer wipes any previous assignment state and driver link,
                        // so an offer that is declined and re-offered starts fresh with status
                        // Unknown.
                        clearAssignedDetails(trip);
                        trip.setStatus(TripStatus.Unknown);
                        break;

                    case "JA":
                        DriverDetails tripDriver = trip.getApp_Driver();

                        // The trip already belongs to this driver and cannot be server-assigned,
                        // so its assignment state is kept. It becomes the current trip only if the
                        // driver's initial tab is not ASSIGNED and the driver has no current trip
                        // or a server-assignable one. The received time is set once, and a repeat
                        // JA keeps the first value.
                        if (!trip.canServerAssignToDrivers() && driverId != null && tripDriver != null && tripDriver.getId() == driverId) {

                            if (!InitialTabs.ASSIGNED.equalsIgnoreCase(tripDriver.getInitialTab())) {
                                Trip driverLastTrip = tripDriver.getApp_CurrentTrip();
                                if (driverLastTrip == null || driverLastTrip.canServerAssignToDrivers()) {
                                    tripDriver.setApp_CurrentTrip(trip);
                                }

                            }

                            if (trip.getApp_ReceivedAt() == null)
                                trip.setApp_ReceivedAt(DateTimeHelper.millisUtcNow());

                            break;
                        }

                        // Otherwise the target driver is found by id, or by the message's unit
                        // number when no id was given; if no such driver is stored, the trip keeps
                        // only the copied details.
                        DriverDetails targetDriver = null;
                        if (driverId != null) {
                            targetDriver = realm.where(DriverDetails.class).equalTo("id", driverId).findFirst();
                        } else {
                            targetDriver = realm.where(DriverDetails.class).equalTo("unitNumber", msg.Mobile.UnitNumber).findFirst();
                        }

                        if (targetDriver != null) {

                            clearAssignedDetails(trip);

                            // One timestamp is used for both the received time and the last-active
                            // time, so both hold the same value for a new assignment. A fresh
                            // notify key is generated on each assignment.
                            long assignAt = DateTimeHelper.millisUtcNow();
                            trip.setApp_Driver(targetDriver);
                            trip.setApp_TryingConfirmAssign(false);
                            trip.setApp_ReceivedAt(assignAt);
                            trip.setApp_NotifyKey(UUID.randomUUID().toString());
                            trip.setStatus(TripStatus.Assigned);

                            Trip currentTrip = targetDriver.getApp_CurrentTrip();

                            // The new trip replaces the current trip only when the driver has none
                            // or has one that is server-assignable, and the replaced trip's id is
                            // kept as the last trip id. A driver busy with a trip that cannot be
                            // server-assigned keeps it as current.
                            if (currentTrip == null || currentTrip.canServerAssignToDrivers()) {
                                if (currentTrip != null) {
                                    targetDriver.setApp_LastTripId(currentTrip.getId());
                                }

                                trip.setApp_LastActiveAt(assignAt);
                                targetDriver.setApp_CurrentTrip(trip);
                            }
                        }

                        break;
                }
                return trip;
        }

        return null;
    }

    /**
     * Resets the per-assignment progress markers (screen close times, end-trip position, pickup
     * times, signature), the driver link, the cancelled flag and the notify key. Dispatch-provided
     * details are left untouched.
     */
    private static void clearAssignedDetails(Trip trip) {
        trip.setApp_openedMoreDetailsAt(null);
        trip.setApp_EndTripAt(null);
        trip.setApp_EndTripLat(null);
        trip.setApp_EndTripLon(null);
        trip.setApp_ClosedAllAt(null);
        trip.setApp_ClosedCompleteScreenAt(null);
        trip.setApp_ClosedTrackingPaymentsScreenAt(null);
        trip.setApp_Driver(null);
        trip.setApp_Cancelled(false);
        trip.setApp_NotifyKey(null);
        trip.setApp_AtPickupAt(null);
        trip.setApp_PickupAt(null);
        trip.setApp_NegativeLeaveAt(null);
        trip.setSigned(false);
    }

    /**
     * Copies only the job fields that are non-null, so a partial update such as "JU" keeps stored
     * values for anything it omits. Latitude and longitude are written together with their
     * address, even when the coordinates themselves are null. Phone fills both phone fields, and
     * CarType fills both the car type and the vehicle type id.
     */
    private static void copyTripDetails(Trip trip, JobObject job) {
        if (trip.getId() == null)
            trip.setId(job.getUniqueId());

        if (job.Id_On_Company != null)
            trip.setIdOnCompany(job.Id_On_Company);

        if (job.Id_On_Center != null)
            trip.setIdOnCenter(job.Id_On_Center);

        if (job.No != null)
            trip.setNo(job.No);

        if (job.FromAddress != null) {
            trip.setFromAddress(job.FromAddress);
            trip.setFromLat(job.FromLat);
            trip.setFromLon(job.FromLon);
        }

        if (job.ToAddress != null) {
            trip.setToAddress(job.ToAddress);
            trip.setToLat(job.ToLat);
            trip.setToLon(job.ToLon);
        }

        if (job.is_vns != null) {
            trip.setVns(job.is_vns);
        }

        if (job.CheckNearPickupMin != null) {
            trip.setCheckNearPickupMin(job.CheckNearPickupMin);
        }


        if (job.CheckNearDropOffMin != null) {
            trip.setCheckNearDropOffMin(job.CheckNearDropOffMin);
        }

        if (job.ShortDesc != null) {
            trip.setShortDesc(job.ShortDesc);
        }

        if (job.Phone != null) {
            trip.setPhone(job.Phone);
            trip.setPassengerPhone(job.Phone);
        }

        if (job.Pass_Name != null) {
            trip.setPassengerName(job.Pass_Name);
        }

        if (job.Pass_Avatar != null) {
            trip.setPassengerAvatar(job.Pass_Avatar);
        }

        if (job.AccNo != null)
            trip.setAccNo(job.AccNo);

        if (job.Comments != null)
            trip.setNotes(job.Comments);

        if (job.DepartureAt != null) {
            trip.setDepartureAt(DateTimeHelper.toMillisUtc(job.DepartureAt));
        }

        if (job.Pay_Via_System != null) {
            trip.setPaidViaSystem(job.Pay_Via_System);
        }

        if (job.PaidAmount != null) {
            trip.setPaidAmount(job.PaidAmount);
        }

        if (job.PriceByDriver != null)
            trip.setApp_PriceByDriver(job.PriceByDriver);

        if (job.Price != null)
            trip.setPrice(job.Price);

        if (job.Minutes_to_Pickup != null)
            trip.setMinutesToPickup(job.Minutes_to_Pickup);

        if (job.CompleteScreenRequired != null)
            trip.setCompleteScreenRequired(job.CompleteScreenRequired);

        if (job.CanEndTripEarlier != null)
            trip.setCanEndTripEarlier(job.CanEndTripEarlier);

        if (job.JobType_Icon != null)
            trip.setJobTypeIcon(job.JobType_Icon);

        if (job.JobType_Name != null)
            trip.setJobTypeName(job.JobType_Name);

        if (job.CarType != null) {
            trip.setCarType(job.CarType);
            trip.setVehicleTypeId(job.CarType);
        }

        if (job.VehicleType_Name != null)
            trip.setVehicleTypeName(job.VehicleType_Name);

        if (job.AssignedDriverNo != null)
            trip.setAssignedDriverNo(job.AssignedDriverNo);

        if (job.TrackingPaymentScreenRequired != null)
            trip.setTrackingPaymentScreenRequired(job.TrackingPaymentScreenRequired);

        if (job.TryAssignTimeoutSeconds != null)
            trip.setTryAssign_TimeoutSeconds(job.TryAssignTimeoutSeconds);

        if (job.TryAssignViewType != null)
            trip.setTryAssign_ViewType(job.TryAssignViewType);

        if (job.Info != null)
            trip.setInfoText(job.Info);

        if (job.InfoColor != null)
            trip.setInfoColor(job.InfoColor);
    }

    /**
     * Maps alert fields onto ChatMessageData. The fields it does not set, such as
     * AlwaysShowDialog, NeverShowPush and DoNotShowDialogIfBG, stay null, which the chat pipeline
     * treats as not true. The message's SentAt becomes the creation time used for the dialog
     * title.
     */
    private void processAlertMessage(MessageObject msg) {

        AlertObject data = msg.Alert;

        if (data == null)
            return;

        ChatMessageData chatMessageData = new ChatMessageData();
        chatMessageData.CreateAt = msg.SentAt;
        chatMessageData.Title = data.Title;
        chatMessageData.Text = data.Message;
        chatMessageData.VoiceFileDataId = data.Sound;
        chatMessageData.DoNotShowDialog = data.DiableAlertDialog;
        chatMessageData.ShowPN = data.ShowPushNotification;

        processChatMessage(chatMessageData);
    }

    /**
     * Runs on a Bolts background thread. A voice file is played first when present, even if the
     * text is empty, and empty text ends processing there. A dialog is wanted when enabled speech
     * fails, when settings always ask for one, or when the data asks for one. For example, speech
     * enabled with speak returning false and no other flags still yields a dialog.
     */
    public void processChatMessage(final ChatMessageData data) {

        if (data == null) return;

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                if (!TextUtils.isEmpty(data.VoiceFileDataId)) {
                    String voiceUrlData = PlexussUtils.getFileDataUrl(data.VoiceFileDataId);

                    mSoundService.play(voiceUrlData);
                }

                if (TextUtils.isEmpty(data.Text)) {
                    return null;
                }

                boolean shouldShowDialog = false;

                if (mAppSettings.isSpeakTextMessageEnabled())
                    shouldShowDialog |= !mTextToSpeechService.speak(data.Text);

                shouldShowDialog |= mAppSettings.isAlwaysShowDialogForTextMessage();
                shouldShowDialog |= BoolUtils.isTrue(data.AlwaysShowDialog);

                final CancellationTokenSource cts = new CancellationTokenSource();

                boolean anyAppActivityForeground = App.getAppContext().hasForegroundActivities();

                // A push is shown when ShowPN is null or true. It is also shown when no activity
                // is in the foreground and NeverShowPush is not true. For example, ShowPN false,
                // app in background and NeverShowPush null still shows it.
                if (data.ShowPN == null || data.ShowPN || (!anyAppActivityForeground && BoolUtils.isFalseOrNull(data.NeverShowPush))) {
                    String headline = data.Title;

                    // With no title, the headline is the text truncated by
                    // StringUtils.truncateForDisplay with a limit of 20.
                    if (TextUtils.isEmpty(headline))
                        headline = StringUtils.truncateForDisplay(data.Text, 20);

                    PushNotificationOptions options = new PushNotificationOptions();

                    options.title = headline;
                    options.message = data.Text;
                    options.cancellationTokenSource = cts;

                    mUserInteraction.showPushNotification(options);
                }

                // The dialog is suppressed when DoNotShowDialog is true, or when
                // DoNotShowDialogIfBG is true and no activity is in the foreground.
                if (shouldShowDialog && !BoolUtils.isTrue(data.DoNotShowDialog) && (!BoolUtils.isTrue(data.DoNotShowDialogIfBG) || App.getAppContext().hasForegroundActivities())) {

                    String alertTitle = getMessageAlertTitle(data.CreateAt, data.Title);

                    // When the alert's action runs, the cancellation token attached to the push
                    // notification options above is cancelled, linking the dialog to that
                    // notification.
                    mUserInteraction.alert(alertTitle, data.Text, new Action() {
                        @Override
                        public void run() {
                            cts.cancel();
                        }
                    });
                }

                return null;
            }
        });
    }

    /**
     * Returns the given title whenever it is non-empty. Otherwise the dispatcher label is followed
     * by a time: "hh:mm a" (for example "03:45 PM") when the message was created today in local
     * time, or "MM-dd-yyyy" (for example "07-04-2023") for any other day.
     */
    private String getMessageAlertTitle(DateTime createdAt, String text) {
        if (!TextUtils.isEmpty(text))
            return text;

        String title;
        if (createdAt.toLocalDate().isEqual(LocalDate.now()))
            title = createdAt.toString("hh:mm a");
        else
            title = createdAt.toString("MM-dd-yyyy");

        return String.format("%s \r\n%s:", App.getAppContext().getString(R.string.dispatcher_say), title);
    }
}
