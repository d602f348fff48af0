/*
 * Robolectric tests for the main activity and its view. They cover the scrolling grid layout,
 * sharing a tapped picture through a chooser, what happens when the MediaStore provider is
 * missing, and the link buttons. Each test launches the activity fresh and works through its
 * public view field. The read helper is also used by the keyboard tests to compare the shared
 * bytes with the raw resources.
 */
package altanex.berniemoji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BerniemojiTest {
    Berniemoji activity;
    BerniemojiView view;

    @Before
    public void launch() {
        // setup() drives the activity through create, start, resume and visible, so the view is
        // attached before any test runs.
        activity = Robolectric.buildActivity(Berniemoji.class).setup().get();
        view = activity.view;
    }

    /**
     * Drains the whole stream into memory and closes it, so both sides of a byte comparison are
     * read completely.
     */
    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    static void touch(View view, int action) {
        // Sends one event at (1, 1) with down time and event time 0, which is enough to change the
        // pressed state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void mainScreenScrollsTheGridAndMeasuresWhatItLaysOut() {
        // The activity's content root holds a ScrollView, and the view is that ScrollView's only
        // checked child.
        ScrollView scrollView = (ScrollView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(view, scrollView.getChildAt(0));
        assertEquals(2 + 12 + 4, view.getChildCount());
        for (BernieButton button : view.Buttons) {
            assertNotNull(button.getDrawable());
        }

        // The unspecified height lets the view choose its own height from the 600-pixel width, as
        // scroll content does.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 600, view.getMeasuredHeight());
        // The last grid button ends exactly at the measured height, Buttons[1] sits right of
        // Buttons[0], and Buttons[3] sits directly below it. That means rows of three, so 12
        // buttons fill 4 rows.
        assertEquals(view.getMeasuredHeight(), view.Buttons[11].getBottom());
        assertEquals(view.Buttons[0].getRight(), view.Buttons[1].getLeft());
        assertEquals(view.Buttons[0].getBottom(), view.Buttons[3].getTop());
    }

    @Test
    public void tappingAnEmojiSharesItsRawPictureThroughAChooser() throws Exception {
        // Buttons[4] is expected to share raw resource b5.
        view.Buttons[4].performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Berniemoji", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(read(activity.getResources().openRawResource(R.raw.b5)),
                read(activity.getContentResolver().openInputStream(uri)));
        // A tap is also expected to vibrate for 50 ms.
        assertEquals(50, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Pressing tints the button with a color filter, and a cancel removes it again.
        touch(view.Buttons[0], MotionEvent.ACTION_DOWN);
        assertNotNull(view.Buttons[0].getColorFilter());
        touch(view.Buttons[0], MotionEvent.ACTION_CANCEL);
        assertNull(view.Buttons[0].getColorFilter());
    }

    @Test
    public void nothingIsSharedWhenTheMediaStoreCannotBeWritten() {
        // With a null provider for the MediaStore authority, storing the picture fails and no
        // chooser may be started.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        view.Buttons[4].performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkButtonsOpenTheirUrlAndShowThePressedPictureWhileHeld() {
        for (ActionButton button : view.ActionButtons) {
            button.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(button.URL), intent.getData());
        }

        // While held, this button is expected to show ab2b and to return to ab2a on release.
        ActionButton button = view.ActionButtons[1];
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals(R.mipmap.ab2b, shadowOf(button.getDrawable()).getCreatedFromResId());
        touch(button, MotionEvent.ACTION_UP);
        assertEquals(R.mipmap.ab2a, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
