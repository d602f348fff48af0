/*
 * Robolectric tests for the input method service and the keyboard view it creates. Before each
 * test a fresh service is created, its input view is built, and two foreground processes are
 * registered, of which only "chat.app" has an activity accepting an ACTION_SEND of image/png. Each
 * test then binds input from one process id or the other and checks the warning view,
 * connectedPackage, the send intent that gets started and how many picker requests were counted.
 * The counter is static on the shadow, so setup must zero it before every test.
 */
package altanex.berniemoji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The Config line installs PickerShadow for every InputMethodManager in these tests, so picker
 * requests are counted instead of handled by the default shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BerniemojiIMETest.PickerShadow.class)
public class BerniemojiIMETest {
    /** Counts requests for the input-method picker, which Robolectric does not record. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Counts calls across all InputMethodManager instances; it is static, so startKeyboard
         * resets it.
         */
        static int pickerShown;

        @Implementation
        protected void showInputMethodPicker() {
            pickerShown++;
        }
    }

    static final ComponentName CHAT_SHARE = new ComponentName("chat.app", "chat.app.Share");

    Application app = RuntimeEnvironment.getApplication();
    BerniemojiIME ime;
    BerniemojiKeyboardView keyboard;

    @Before
    public void startKeyboard() {
        // Without this reset, counts from earlier tests would leak into the exact picker counts
        // asserted below.
        PickerShadow.pickerShown = 0;
        // Only onCreate runs; there is no start command and no input binding yet.
        ime = Robolectric.buildService(BerniemojiIME.class).create().get();
        // By the end of setup, with nothing bound, the warning is visible and the picker has been
        // requested once, as the connection test asserts.
        keyboard = (BerniemojiKeyboardView) ime.onCreateInputView();

        // Two foreground apps: "chat.app" takes shared PNGs, "notes.app" does not.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                foreground("chat.app", 100), foreground("notes.app", 200)));
        // The returned ActivityInfo gets processName "chat.app", the same name as the pid-100
        // process.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(CHAT_SHARE).processName = "chat.app";
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(CHAT_SHARE,
                IntentFilter.create(Intent.ACTION_SEND, "image/png"));
    }

    /**
     * Builds a process whose single package has the process's own name, marked foreground.
     */
    static ActivityManager.RunningAppProcessInfo foreground(String name, int pid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, new String[] {name});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return info;
    }

    /**
     * Simulates the system binding an input field from the given pid, with a null connection and
     * token and a uid of 10000 + pid, so pid 100 binds as uid 10100.
     */
    void bind(int pid) {
        ((InputMethod) ime.onCreateInputMethodInterface()).bindInput(new InputBinding(null, null, 10000 + pid, pid));
    }

    @Test
    public void manifestDeclaresTheKeyboardWhichFitsItsGridToTheHeight() throws Exception {
        // Takes the first service that answers the input-method action, which must be this app's
        // keyboard.
        ServiceInfo service = app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(BerniemojiIME.class.getName(), service.name);
        assertEquals("android.permission.BIND_INPUT_METHOD", service.permission);
        assertEquals(R.xml.method, service.metaData.getInt(InputMethod.SERVICE_META_DATA));
        assertFalse(ime.onEvaluateFullscreenMode());
        // Twelve emoji buttons plus two further children.
        assertEquals(12 + 2, keyboard.getChildCount());
        assertEquals("A\nB\nC", keyboard.NextKeyboardButton.getText().toString());

        // 600 pixels of grid beside the switch column: 3 rows of 4, 2 rows of 6 or 1 row of 12.
        int[][] heightsAndColumns = {{1000, 450, 4}, {300, 200, 6}, {100, 50, 12}};
        // The width is 660, so 60 goes to the switch column and 600 to the grid, and the expected
        // sizes match square cells. With at most 1000 high, 4 columns give 150-pixel cells and 3
        // rows give 450. With 300, 4 columns would need 450, so 6 columns give 100-pixel cells and
        // 2 rows give 200. With 100, 12 columns give 50-pixel cells in one row.
        for (int[] row : heightsAndColumns) {
            keyboard.measure(View.MeasureSpec.makeMeasureSpec(660, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(row[0], View.MeasureSpec.AT_MOST));
            assertEquals(row[1], keyboard.getMeasuredHeight());
            // Button widths are only set by layout, not by measure.
            keyboard.layout(0, 0, 660, row[1]);
            assertEquals(600 / row[2], keyboard.Buttons[0].getWidth());
        }
    }

    @Test
    public void keyboardConnectsOnlyToAnAppThatTakesSharedPictures() {
        assertEquals(View.VISIBLE, keyboard.WarningView.getVisibility());
        assertEquals(1, PickerShadow.pickerShown);

        // Pid 100 is chat.app, whose share activity takes PNGs, so the keyboard connects and hides
        // the warning.
        bind(100);
        assertEquals(View.INVISIBLE, keyboard.WarningView.getVisibility());
        assertEquals("chat.app", keyboard.connectedPackage);

        // Pid 200 is notes.app, which has no matching filter. The keyboard disconnects and
        // requests the picker again, so the count goes from 1 to 2.
        bind(200);
        assertEquals(View.VISIBLE, keyboard.WarningView.getVisibility());
        assertNull(keyboard.connectedPackage);
        assertEquals(2, PickerShadow.pickerShown);

        // Layout passes are no focus change: the picker is not opened again.
        keyboard.layout(0, 0, 660, 450);
        // The height changes from 450 to 200 across these two passes, and still no new request is
        // made.
        keyboard.layout(0, 0, 660, 200);
        assertEquals(2, PickerShadow.pickerShown);
    }

    @Test
    public void tappingAnEmojiSendsItsRawPictureToTheConnectedApp() throws Exception {
        // With nothing bound, a tap starts no activity.
        keyboard.Buttons[2].performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        bind(100);
        keyboard.Buttons[2].performClick();
        // Takes the oldest recorded start and removes it from the queue.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("chat.app", send.getPackage());
        // The new-task flag is needed because the start comes from a service context, not an
        // activity.
        assertTrue((send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Buttons[2] is expected to send raw resource b3. Index n maps to b(n+1), just as
        // Buttons[4] maps to b5 in BerniemojiTest.
        assertArrayEquals(BerniemojiTest.read(app.getResources().openRawResource(R.raw.b3)),
                BerniemojiTest.read(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void aFailedSendShowsTheWarningAndThePicker() {
        bind(100);
        shadowOf(app.getPackageManager()).removeActivity(CHAT_SHARE);
        // With checks on, Robolectric throws ActivityNotFoundException when nothing resolves,
        // which turns the tap into a failed send.
        shadowOf(app).checkActivities(true);
        keyboard.Buttons[2].performClick();
        assertEquals(View.VISIBLE, keyboard.WarningView.getVisibility());
        assertNull(keyboard.connectedPackage);
        // One request from setup plus one from the failure.
        assertEquals(2, PickerShadow.pickerShown);
    }

    @Test
    public void switchKeyTapOpensTheInputMethodPicker() {
        // Added to the one request made during setup, this tap brings the count to 2.
        keyboard.NextKeyboardButton.performClick();
        assertEquals(2, PickerShadow.pickerShown);
    }
}
