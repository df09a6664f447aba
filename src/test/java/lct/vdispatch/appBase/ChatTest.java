/*
 * Drives three chat flows against the stub server. A dispatcher chat with a voice file must show
 * its dialog, raise one notification and play the file's URL. An "AL" alert must show as a dialog.
 * A press and release of the microphone button must record, upload and post a voice message.
 * Dialog text is read from the latest dialog's message view, and the recorder is reached through
 * the record dialog's fields.
 */
package lct.vdispatch.appBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import dispatchserver.DispatchServer;
import lct.vdispatch.appBase.ui.activities.master.MasterActivity;

/** Messages between the dispatcher and the driver: chat, alerts and voice. */
public class ChatTest extends AppTestBase {
    private static String voiceAtServer() {
        // Posts an empty object to the dispatcher file route and returns the id the server gives
        // the stored file; the chat below refers to it.
        return dispatcher("POST", "file", new JsonObject()).getAsJsonObject().get("id").getAsString();
    }

    private static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // False when no dialog was shown yet or it has no android.R.id.message view. The text must
        // match exactly.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message != null && text.equals(message.getText().toString());
    }

    @Test
    public void dispatcherChatIsShownNotifiedAndItsVoicePlayedFromTheServer() {
        signIn();
        String voice = voiceAtServer();
        JsonObject chat = new JsonObject();
        chat.addProperty("Title", "Dispatch");
        chat.addProperty("Text", "Please call the office");
        chat.addProperty("AlwaysShowDialog", true);
        chat.addProperty("VoiceFileDataId", voice);
        JsonObject body = new JsonObject();
        body.addProperty("to", DRIVER_NO);
        body.add("chat", chat);
        dispatcher("POST", "chat", body);
        waitFor("the dialog", () -> dialogShows("Please call the office"));
        NotificationManager notifications = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected after the dialog shows.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The voice counts as played once some player was handed the server's file-data URL
        // carrying this id.
        waitFor("the voice", () -> PLAYED.contains(org.robolectric.shadows.util.DataSource.toDataSource(
                "http://dispatch-company.example:4820/api/v2/drv/fileData?id=" + voice)));
    }

    @Test
    public void alertMessageIsShownAsAChat() {
        signIn();
        JsonObject alert = new JsonObject();
        alert.addProperty("te", "Weather");
        alert.addProperty("message", "Snow on the bridge");
        JsonObject body = new JsonObject();
        body.addProperty("to", DRIVER_NO);
        body.addProperty("type", "AL");
        body.add("alert", alert);
        dispatcher("POST", "send", body);
        waitFor("the dialog", () -> dialogShows("Snow on the bridge"));
    }

    private static android.media.MediaRecorder recorder(MasterActivity master) {
        // Each step returns null until the dialog with this tag exists and its recorder fields are
        // set, so waitFor keeps polling through the NullPointerException catch.
        Object dialog = master.getSupportFragmentManager().findFragmentByTag("dialog-record-audio");
        try {
            java.lang.reflect.Field f = dialog.getClass().getDeclaredField("mMicrophoneRecorder");
            f.setAccessible(true);
            Object microphone = f.get(dialog);
            java.lang.reflect.Field r = microphone.getClass().getDeclaredField("mMediaRecorder");
            r.setAccessible(true);
            return (android.media.MediaRecorder) r.get(microphone);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }

    @Test
    public void voiceMessageIsRecordedUploadedAndPosted() throws IOException {
        MasterActivity master = signIn();
        View micro = master.findViewById(R.id.fabMicro);
        long down = SystemClock.uptimeMillis();
        // Only the down event is sent here; the button stays held until the up event below.
        micro.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("the recording", () -> recorder(master) != null
                && shadowOf(recorder(master)).getState() == org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING);
        // the microphone's sound, as the recorder would write it
        Files.write(new File(shadowOf(recorder(master)).getOutputPath()).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        long before = SystemClock.uptimeMillis();
        // The uptime clock moves because waitFor advances it with real time, so this holds the
        // button for over a second.
        waitFor("a second of speech", () -> SystemClock.uptimeMillis() - before > 1000);
        // The up event keeps the same down time, closing the one gesture begun above.
        micro.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor("the voice message at the server", () -> !sent("ChatPostMessage4").isEmpty());
        // The file id is read from the first argument of the last ChatPostMessage4 call the server
        // received.
        String fileId = argsOfLast("ChatPostMessage4").get(0).getAsJsonObject().get("VoiceFileDataId").getAsString();
        assertTrue(fileId.startsWith("F"));
    }
}
