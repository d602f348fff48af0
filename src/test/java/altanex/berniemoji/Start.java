/*
 * A Robolectric run that checks nothing and instead renders the app. It resolves the launcher
 * activity and the input method from the manifest, starts both, and binds the keyboard to a single
 * foreground chat process that has a PNG share filter. It then draws the activity view and the
 * keyboard to PNG files and prints their paths along with the package the keyboard reports as
 * connected.
 */
package altanex.berniemoji;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does what Android does to open the app and to type with its keyboard in a chat app,
 * then draws both screens to target/screens. The chat app is a stand-in that lives here alone.
 * Run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The name serves as package, process name and share-activity prefix, so the share activity's
     * process matches the running process.
     */
    static final String CHAT = "chat.standin";
    static final int CHAT_PID = 4242;
    /**
     * Used both as the process uid and in the input binding, so the two agree.
     */
    static final int CHAT_UID = 10242;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packageManager = app.getPackageManager();

        // The launcher opens the app's MAIN/LAUNCHER activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The package restriction keeps resolution to this app's own launcher entry.
        ResolveInfo launcher = packageManager.resolveActivity(launch, 0);
        launch.setClassName(app, launcher.activityInfo.name);
        // The class comes from the resolved name rather than a literal, so the run follows
        // whatever the manifest declares.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // The stand-in chat app: a foreground process with an activity that takes shared PNGs.
        ActivityManager.RunningAppProcessInfo chat =
                new ActivityManager.RunningAppProcessInfo(CHAT, CHAT_PID, new String[] {CHAT});
        chat.uid = CHAT_UID;
        chat.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // This is the only running process, so the only candidate for the keyboard to connect to
        // is "chat.standin".
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(chat));
        ComponentName share = new ComponentName(CHAT, CHAT + ".Share");
        // Ties the share activity to the CHAT process name.
        shadowOf(packageManager).addActivityIfNotPresent(share).processName = CHAT;
        shadowOf(packageManager).addIntentFilterForActivity(share,
                IntentFilter.create(Intent.ACTION_SEND, "image/png"));

        // The system starts the input method the manifest declares and binds the chat app's field.
        ResolveInfo method = packageManager.queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // Only onCreate runs, as in the keyboard tests.
        InputMethodService ime = (InputMethodService) Robolectric.buildService(
                Class.forName(method.serviceInfo.name).asSubclass(Service.class)).create().get();
        // The input view exists before binding, so the bind can update it and connectedPackage can
        // be read afterwards.
        View keyboard = ime.onCreateInputView();
        ((InputMethod) ime.onCreateInputMethodInterface())
                .bindInput(new InputBinding(null, null, CHAT_UID, CHAT_PID));

        int width = app.getResources().getDisplayMetrics().widthPixels;
        // The cast holds only while the launcher activity is Berniemoji.
        System.out.println("main screen: " + draw(((Berniemoji) activity).view, width, "main"));
        System.out.println("keyboard: " + draw(keyboard, width, "keyboard"));
        System.out.println("keyboard connected to: " + ((BerniemojiKeyboardView) keyboard).connectedPackage);
    }

    static File draw(View view, int width, String name) throws Exception {
        // The height may be up to four times the width. For example, a width of 480 allows up to
        // 1920, and the view picks its height within that limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(width * 4, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB_8888 bitmap is transparent, so it is filled with opaque white first.
        bitmap.eraseColor(0xffffffff);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens if it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path resolves against the working directory the run starts in.
        return file.getAbsoluteFile();
    }
}
