/*
 * Base for Robolectric tests that drive the real app screens against the stub dispatch server on
 * loopback. Before each test, it resets the app singletons and the FileProvider root cache, starts
 * the server, grants location and audio permissions, and enables GPS. It also pauses the
 * choreographer and records every media source played. Every activity opened through start is kept
 * in mControllers, so next, recreate, bringBack and the teardown can drive its lifecycle as the
 * system would. waitFor is the common poll: it runs the main looper and advances its clock by the
 * real time that passes. The dispatcher helpers post and read JSON on the server's /dispatcher
 * routes for the driver numbered DRIVER_NO.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dispatchserver.DispatchServer;
import io.realm.Realm;
import lct.vdispatch.appBase.busServices.AppSessionManager;
import lct.vdispatch.appBase.busServices.AppSettings;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnections;
import lct.vdispatch.appBase.busServices.plexsuss.JobTransportConnectionState;
import lct.vdispatch.appBase.dtos.Cache;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.MessageObjectDto;
import lct.vdispatch.appBase.dtos.ScheduledTrip;
import lct.vdispatch.appBase.dtos.Sms;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.ui.activities.login.LoginActivity;
import lct.vdispatch.appBase.ui.activities.loginCompany.LoginCompanyActivity;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;
import lct.vdispatch.appBase.ui.activities.splash.SplashActivity;

/**
 * Runs the app as Android would, against the replacement servers from stubs/server on loopback.
 * Each test starts signed out, with an empty store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * COMPANY_CODE and DRIVER_CODE are what signIn types into the two login screens. DRIVER_NO is
     * the "to" of every dispatcher send and the "no" that serverDriver asks for, so sent() reads
     * that driver's events.
     */
    protected static final String COMPANY_CODE = "ACME";
    protected static final String DRIVER_CODE = "1234";
    protected static final String DRIVER_NO = "101";

    /** What the app's media players were given to play. */
    protected static final List<org.robolectric.shadows.util.DataSource> PLAYED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Controllers in the order their activities were opened. Lookups elsewhere compare c.get() by
     * identity, so an activity must be opened through start to be paused, recreated or brought
     * back.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    /** The splash that the last sign-in started from, which stays beneath the main screen. */
    protected SplashActivity mSignInSplash;

    @Before
    public void startServersAndDevice() throws IOException, ReflectiveOperationException {
        // Each test has a new Application; singletons built on the last one's preferences go
        for (Class<?> c : List.of(AppSettings.class, UserService.class,
                lct.vdispatch.appBase.busServices.plexsuss.DispatchMessageProcessor.class,
                lct.vdispatch.appBase.ui.userInteractions.UserInteraction.class)) {
            // Each listed class must declare a static sInstance field; if one does not,
            // getDeclaredField throws and the setup fails before the server starts.
            java.lang.reflect.Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Each test has its own data folder; the file provider keeps its roots per process
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The server is up before any activity exists, so the splash's first requests already
        // reach it.
        DispatchServer.start(Path.of("stubs/server/data.json"));
        // Granted up front, so the app's permission checks pass without showing a prompt.
        shadowOf(App.getAppContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // GPS has to be enabled for simulateLocation in moveTo to reach the app's listeners.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Frames are not drawn on their own, or an animator would run the looper's clock to its end
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // Robolectric's media player plays any sound the app gives it, for half a second
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> {
                    // Every source handed to any player is recorded, so a test can wait until
                    // PLAYED contains the URL it expects.
                    PLAYED.add(source);
                    return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0);
                });
    }

    /** The app's statics outlive a test, as they outlive an activity: sign out and empty the store. */
    @After
    public void signOutAndClear() {
        // Activities go first, then the session and the store. Ones already destroyed, such as the
        // old instance from recreate, are skipped.
        for (ActivityController<?> c : mControllers) {
            if (!c.get().isDestroyed()) c.destroy();
        }
        AppSessionManager.closeCurrentSession();
        // Runs the work that closing the session posted to the main looper before the stored
        // sign-in data is reset.
        idle();
        UserService.getInstance(App.getAppContext()).saveLoginCompany(null);
        AppSettings.getInstance().setCurrentDriverId(0);
        // One transaction deletes every object of the six model classes. The instance is then
        // closed and the looper idled again, so each test starts with an empty store.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            for (Class<? extends io.realm.RealmModel> c : List.of(Trip.class, DriverDetails.class, ScheduledTrip.class,
                    Sms.class, MessageObjectDto.class, Cache.class)) {
                r.delete(c);
            }
        });
        realm.close();
        idle();
    }

    protected static LocationManager locationManager() {
        return (LocationManager) App.getAppContext().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** The GPS reports the position until the app takes it, as the request's interval allows. */
    protected static void moveTo(double lat, double lon) {
        // Each poll first checks the app's last location, then simulates a new fix if that is not
        // yet taken. Only the latitude is compared: after a fix at (40.71, -73.9), moveTo(40.71,
        // -74.0) returns at once without sending a fix.
        waitFor("the fix", () -> {
            Location last = LocationManagerUtils.getInstance().getLastLocation();
            if (last != null && last.getLatitude() == lat) return true;
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(5);
            // The wall time and the elapsed-realtime stamp are taken at each poll, so every
            // repeated fix looks fresh.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager()).simulateLocation(location);
            return false;
        });
    }

    protected static void idle() {
        // Runs the tasks that are already due on the main looper; later ones wait for waitFor to
        // advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper and the background threads work until the condition holds. The
     * looper's clock follows the real one, so timers and retries keep their pace against the servers.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Real time bounds the wait at 20000 ms. A failed condition ends in fail, which throws
        // AssertionError with the waited-for name.
        long last = System.currentTimeMillis();
        long deadline = last + 20000;
        while (System.currentTimeMillis() < deadline) {
            // The condition is checked right after idling, so one already true returns without any
            // sleep.
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            long now = System.currentTimeMillis();
            // The looper clock advances by the real time of the pass, not a fixed step. For
            // example, a 20 ms sleep plus 3 ms of work moves it 23 ms, so an app timer of 1000 ms
            // fires after about a second of real waiting.
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
        }
        fail("Timed out waiting for " + what);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return start(type, intent, null);
    }

    /**
     * With no state the activity goes through a fresh setup; with a Bundle, setup(state) restores
     * from it. Either way its controller is recorded for the lifecycle helpers.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent, android.os.Bundle state) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        if (state == null) c.setup(); else c.setup(state);
        mControllers.add(c);
        return c.get();
    }

    /** Opens the screen that the given one started, as Android would: the one below stops. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        // This call takes the intent off the queue, so a second call for the same screen returns
        // the next start, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The new screen is fully set up before the old one is paused and stopped, as in Android's
        // order. A finishing screen is left alone here; bringBack or the teardown destroys it.
        T started = start(expected, intent);
        for (ActivityController<?> c : mControllers) {
            if (c.get() == from && !from.isFinishing()) c.pause().stop();
        }
        return started;
    }

    protected <T extends Activity> T waitForNext(Activity from, Class<T> expected) {
        // peek leaves the intent queued, so next can still take it and check its class.
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, expected);
    }

    /** The screen rebuilt from its saved state alone, as after the system killed it in the background. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T activity) {
        android.os.Bundle state = new android.os.Bundle();
        for (ActivityController<?> c : mControllers) {
            // The state is saved between pause and stop, and the old instance is destroyed. The
            // new one is then built from the same class and intent plus that Bundle only.
            if (c.get() == activity) c.pause().saveInstanceState(state).stop().destroy();
        }
        return start((Class<T>) activity.getClass(), activity.getIntent(), state);
    }

    /** The camera that the screen opened, past screens started for a result before it. */
    protected static Intent cameraOpenedBy(Activity screen) {
        Intent started;
        do {
            // Each call takes the next start-for-result, so the screens before the camera are
            // dropped. If no capture intent is queued, the loop ends with a NullPointerException
            // once the queue is empty.
            started = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()));
        return started;
    }

    /** The camera writes a photo into the file it was given and hands it back to the screen. */
    protected static void cameraTakesAPhoto(Activity screen, Intent camera) throws IOException {
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertNotNull("the camera was given no file: " + camera, output);
        // The app's file provider shares files/imagechooser
        java.io.File file = new java.io.File(screen.getFilesDir(), "imagechooser/" + output.getLastPathSegment());
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, so the screen has to read the photo from the file it
        // gave the camera.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
    }

    /** Brings a screen back to the front, as when the one above it closes: a finishing screen is destroyed. */
    protected void bringBack(Activity activity) {
        for (ActivityController<?> c : mControllers) {
            // Finishing screens are destroyed first, as when the top one closes. The given screen
            // is then run through stop and restart, so it sees onRestart, onStart and onResume.
            if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
        }
        for (ActivityController<?> c : mControllers) {
            if (c.get() == activity) c.pause().stop().restart().start().resume();
        }
        idle();
    }

    /** Opens the screen that any open screen, or the app itself, started. */
    protected <T extends Activity> T waitForStarted(Class<T> expected) {
        // This is a snapshot of the screens open at the call, so one opened while waiting is not
        // polled.
        List<Activity> starters = new ArrayList<>();
        for (ActivityController<?> c : mControllers) starters.add(c.get());
        Intent[] found = new Intent[1];
        waitFor(expected.getSimpleName(), () -> {
            for (Activity a : starters) {
                // Every poll takes the next start from each screen and from the app context.
                // Non-matching starts are dropped, and when several match, the last one found
                // wins.
                Intent i = shadowOf(a).getNextStartedActivity();
                if (i != null && i.getComponent().getClassName().equals(expected.getName())) found[0] = i;
            }
            Intent i = shadowOf(App.getAppContext()).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(expected.getName())) found[0] = i;
            return found[0] != null;
        });
        return start(expected, found[0]);
    }

    /**
     * Throws ClassCastException if the view with that id is not an EditText.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the button whose android:onClick names the handler. */
    protected static void tap(View root, String handler) {
        View view = findByOnClick(root, handler);
        assertNotNull("no view calls " + handler, view);
        view.performClick();
        idle();
    }

    private static View findByOnClick(View view, String handler) {
        // The root is tested before its children, and children in index order, so the first match
        // in a depth-first walk wins.
        if (view.hasOnClickListeners() && handler.equals(onClickName(view))) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findByOnClick(g.getChildAt(i), handler);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Walks View.mListenerInfo, then mOnClickListener, then the listener's mMethodName. A listener
     * set from code lacks that field, and a view with no listeners has null in between; both end
     * in null, so such views never match.
     */
    private static String onClickName(View view) {
        try {
            java.lang.reflect.Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(view);
            java.lang.reflect.Field click = listeners.getClass().getDeclaredField("mOnClickListener");
            click.setAccessible(true);
            Object listener = click.get(listeners);
            java.lang.reflect.Field name = listener.getClass().getDeclaredField("mMethodName");
            name.setAccessible(true);
            return (String) name.get(listener);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }

    protected static void tap(Activity activity, String handler) {
        tap(activity.getWindow().getDecorView(), handler);
    }

    protected static View row(androidx.recyclerview.widget.RecyclerView list, int position) {
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when no holder is bound at that position, for example when the row is off screen or
        // not yet laid out.
        return holder == null ? null : holder.itemView;
    }

    /** A stroke on the signature pad of the screen, then Save. */
    protected static void signAndSave(Activity screen) {
        View pad = screen.findViewById(R.id.signature_pad);
        // The pad is waited on until it is laid out, so the touch points below land inside a sized
        // view.
        waitFor("the pad laid out", () -> pad.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t and are 50 ms apart, drawing a stroke from
        // (10,10) through (60,40) to (90,20).
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 90, 20, 0));
        tap(screen, "btnSave_Clicked");
    }

    /** The gallery that the screen opened hands back a photo. */
    protected static void galleryReturnsAPhoto(Activity screen, String name) throws IOException {
        // Takes the next start-for-result and requires it to be a content picker.
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        java.io.File photo = new java.io.File(screen.getCacheDir(), name + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 32x32 PNG in the cache folder is returned as a file Uri in the result's data, unlike
        // the camera's result, which has none.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        idle();
    }

    /** Presses a button of the dialog on top (DialogInterface.BUTTON_POSITIVE or _NEGATIVE). */
    protected static android.app.Dialog press(int which) {
        return press(org.robolectric.shadows.ShadowDialog.getLatestDialog(), which);
    }

    protected static android.app.Dialog press(android.app.Dialog dialog, int which) {
        assertNotNull("no dialog is showing", dialog);
        // Any dialog that is neither an AppCompat nor a platform AlertDialog fails with
        // ClassCastException.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
        return dialog;
    }

    /** Launch, company code, driver code: the way a driver signs in. */
    protected MasterActivity signIn() {
        // The splash is kept in mSignInSplash because it stays open beneath the main screen.
        mSignInSplash = start(SplashActivity.class, null);
        LoginCompanyActivity company = next(mSignInSplash, LoginCompanyActivity.class);
        type(company, R.id.etCode, COMPANY_CODE);
        tap(company, "btnSignIn_Clicked");
        LoginActivity login = waitForNext(company, LoginActivity.class);
        type(login, R.id.etCode, DRIVER_CODE);
        tap(login, "btnSignIn_Clicked");
        MasterActivity master = waitForNext(login, MasterActivity.class);
        // Sign-in counts as done only once the hub connection for the stored driver's id reports
        // Ready, not just when the main screen opens.
        waitFor("hub login", () -> JobTransportConnections.get(driver().getId()).getState() == JobTransportConnectionState.Ready);
        return master;
    }

    protected static DriverDetails driver() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The driver is looked up by the current driver id from AppSettings; findFirst gives
            // null when none matches.
            return realm.where(DriverDetails.class).equalTo("id", AppSettings.getInstance().getCurrentDriverId()).findFirst();
        } finally {
            realm.close();
        }
    }

    protected static Trip trip(String id) {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(Trip.class).equalTo("id", id).findFirst();
        } finally {
            realm.close();
        }
    }

    // ---- the dispatcher's side, through the replacement server's dispatcher routes

    protected static JsonElement dispatcher(String method, String path, JsonObject body) {
        try {
            // The path is appended after /dispatcher/, so it may carry a query, as in
            // "job?id=J-A1".
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + DispatchServer.HTTP_PORT + "/dispatcher/" + path).openConnection();
            c.setRequestMethod(method);
            // With a null body nothing is written; otherwise the JSON text goes out as UTF-8.
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // For an error status getInputStream throws IOException, which becomes an
            // AssertionError, so a failing server route fails the test.
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    protected static JsonObject send(String type, JsonObject job) {
        // The body has the shape {"to": DRIVER_NO, "type": type, "job": job}; "job" is left out
        // when null.
        JsonObject body = new JsonObject();
        body.addProperty("to", DRIVER_NO);
        body.addProperty("type", type);
        if (job != null) body.add("job", job);
        return dispatcher("POST", "send", body).getAsJsonObject();
    }

    protected static JsonObject serverDriver() {
        return dispatcher("GET", "driver?no=" + DRIVER_NO, null).getAsJsonObject();
    }

    /** The hub invocations that the driver's app has sent, by method name. */
    protected static List<JsonObject> sent(String method) {
        List<JsonObject> calls = new ArrayList<>();
        // Each event is an object whose "M" holds the method name and whose "A" holds its
        // arguments, as argsOfLast reads them.
        for (JsonElement e : serverDriver().getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("M").getAsString().equals(method)) calls.add(e.getAsJsonObject());
        }
        return calls;
    }

    protected static JsonArray argsOfLast(String method) {
        List<JsonObject> calls = sent(method);
        assertNotNull(calls);
        if (calls.isEmpty()) fail("nothing was sent as " + method);
        // When several calls were sent, the arguments of the latest one are returned.
        return calls.get(calls.size() - 1).getAsJsonArray("A");
    }

    protected static JsonObject serverJob(String id) {
        return dispatcher("GET", "job?id=" + id, null).getAsJsonObject();
    }

    /**
     * Builds a job with a pickup at the given point and a fixed destination at 40.7536, -73.9776,
     * priced 20.0.
     */
    protected static JsonObject job(String id, String from, double lat, double lon) {
        JsonObject job = new JsonObject();
        job.addProperty("id", id);
        job.addProperty("from", from);
        job.addProperty("from_lat", lat);
        job.addProperty("from_lon", lon);
        job.addProperty("to", "200 Park Ave");
        job.addProperty("to_lat", 40.7536);
        job.addProperty("to_lon", -73.9776);
        job.addProperty("price", 20.0);
        return job;
    }
}
