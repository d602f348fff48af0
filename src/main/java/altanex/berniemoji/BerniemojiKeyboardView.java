/*
 * Keyboard panel with twelve emoji buttons, a button that opens the input method picker, and a
 * warning overlay. Clicking an emoji copies its raw PNG into a new media store entry and sends it
 * with ACTION_SEND straight to the app bound to the keyboard. setInputBinding finds that app by
 * matching the client's process to an activity that accepts image/png shares. The result is kept
 * in connectedPackage and decides whether the warning shows. onMeasure picks a height that fits
 * one of three grid shapes, and onLayout arranges the grid to match and rechecks the binding if it
 * has changed.
 */
package altanex.berniemoji;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BerniemojiKeyboardView extends ViewGroup {
    BerniemojiIME context;
    ActivityManager activityManager;
    InputMethodManager inputMethodManager;
    AudioManager audioManager;
    ContentResolver contentResolver;
    /**
     * Package of the activity that receives sent images; null means none was found, and
     * InsertImage then sends nothing.
     */
    String connectedPackage;
    /**
     * The binding last passed to setInputBinding; onLayout compares it by reference to notice a
     * new client.
     */
    InputBinding checkedBinding;
    Vibrator vibrator;
    PackageManager packageManager;
    BernieButton[] Buttons;
    Button NextKeyboardButton;
    /**
     * Pixels reserved at the right edge for the picker button, taken off the grid width in both
     * onMeasure and onLayout.
     */
    final int rightWidth = 60;
    TextView WarningView;
    /**
     * Height suggested by the input method service, or 0 before Lollipop; onMeasure uses it only
     * when it falls inside the grid's height range.
     */
    int recommendedHeight;

    public BerniemojiKeyboardView(BerniemojiIME context) {
        super(context);
        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Loads the key-click sound that PlayClick plays.
        audioManager.loadSoundEffects();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        packageManager = context.getPackageManager();
        contentResolver = context.getContentResolver();
        // Must run before the first measure, because onMeasure reads recommendedHeight.
        getRecommendedHeight();

        setBackgroundColor(Color.LTGRAY);

        OnClickListener ClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayClick();
                // Each emoji button's tag is its index from 0 to 11, which selects image b1 to
                // b12.
                int selected_item = (Integer) v.getTag();
                InsertImage(selected_item);
            }
        };

        Buttons = new BernieButton[12];
        for (int i = 0; i < Buttons.length; ++i) {
            Buttons[i] = new BernieButton(context);
            Buttons[i].setImageResource(GetImage(i));
            Buttons[i].setTag(i);
            Buttons[i].setId(i);
            Buttons[i].setOnClickListener(ClickListener);
            addView(Buttons[i]);
        }

        OnClickListener NextKeyboardListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayClick();
                inputMethodManager.showInputMethodPicker();
            }
        };

        NextKeyboardButton = new Button(context);
        NextKeyboardButton.setText("A\nB\nC");
        NextKeyboardButton.setBackgroundColor(Color.BLACK);
        NextKeyboardButton.setTextColor(Color.WHITE);
        NextKeyboardButton.setGravity(Gravity.CENTER);
        NextKeyboardButton.setOnClickListener(NextKeyboardListener);

        NextKeyboardButton.setIncludeFontPadding(false);

        // This drawable replaces the black background color set above.
        NextKeyboardButton.setBackground(getResources().getDrawable(R.drawable.abcbutton));
        addView(NextKeyboardButton);

        WarningView = new TextView(context);
        WarningView.setBackgroundColor(Color.argb(200, 255, 255, 255));
        WarningView.setText("Unable to connect keyboard to app.\nPlease use emojis directly from the Berniemojis App!");
        WarningView.setTextColor(Color.RED);
        WarningView.setGravity(Gravity.CENTER);
        WarningView.setIncludeFontPadding(false);
        // Added last, so it draws over the grid; onLayout sizes it to cover everything except the
        // picker button.
        addView(WarningView);

        // Checks the current binding right away, so the warning is correct before the service
        // calls back.
        setInputBinding(context.getCurrentInputBinding());
    }

    /**
     * Builds the resource name from index + 1, so index 0 resolves mipmap b1; getIdentifier
     * returns 0 when no such resource exists.
     */
    private int GetImage(int index) {
        Resources resources = context.getResources();
        return resources.getIdentifier("b" + (index + 1), "mipmap",
                context.getPackageName());
    }

    /**
     * Same name, looked up among raw resources, where the PNG bytes that get sent are stored.
     */
    private int GetRawImage(int index) {
        Resources resources = context.getResources();
        return resources.getIdentifier("b" + (index + 1), "raw",
                context.getPackageName());
    }

    /**
     * Inserts a new image entry into external media, titled with the index, and returns its URI,
     * or null when a step throws.
     */
    private Uri GetExternalImage(int index) {
        String title = "Berniemoji " + index;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            // If opening the new entry in read mode throws FileNotFoundException, the raw PNG is
            // copied into it; if the open succeeds, the entry is returned without a copy.
            OutputStream out = contentResolver.openOutputStream(uri, "r");
            out.close();
        } catch (FileNotFoundException e) {
            try {
                OutputStream out = contentResolver.openOutputStream(uri, "w");
                InputStream in = context.getResources().openRawResource(GetRawImage(index));
                // Copies in 1 KB chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception e1) {
                e1.printStackTrace();
                uri = null;
            }
        } catch (Exception e) {
            // Any other exception also yields null, so the caller sends nothing.
            e.printStackTrace();
            uri = null;
        }

        return uri;
    }

    private List<String> getForegroundPackages(Intent intent) {
        List<String> processNames = new ArrayList<>();
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                processNames.add(processInfo.processName);
            }
        }

        if (processNames.size() == 0) return null;

        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
        if (resInfo.isEmpty()) return null;

        List<String> packageNames = new ArrayList<>();
        for (ResolveInfo resolveInfo : resInfo) {
            if (processNames.contains(resolveInfo.activityInfo.processName)) {
                packageNames.add(resolveInfo.activityInfo.packageName);
            }
        }

        return packageNames;
    }

    /**
     * Clears the target, shows the warning and opens the input method picker so the user can
     * switch keyboards.
     */
    private void NoConnectedApp() {
        connectedPackage = null;
        WarningView.setVisibility(VISIBLE);

        inputMethodManager.showInputMethodPicker();
    }

    private void ConnectedApp() {
        WarningView.setVisibility(INVISIBLE);
    }

    /**
     * A null binding is treated as having no client and shows the warning.
     */
    public void setInputBinding(InputBinding inputBinding) {
        checkedBinding = inputBinding;
        if (inputBinding != null) {
            String processName = null;
            // Finds the client's process name by its pid among running processes; if the pid is
            // not listed, no app is connected.
            for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if (processInfo.pid == inputBinding.getPid()) {
                    processName = processInfo.processName;
                    break;
                }
            }
            if (processName == null) {
                NoConnectedApp();
                return;
            }

            // Lists the activities that accept an image/png share; the first one whose declared
            // process matches the client's process name becomes the target.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            List<ResolveInfo> resInfo = packageManager.queryIntentActivities(intent, 0);
            if (resInfo.isEmpty()) {
                NoConnectedApp();
                return;
            }

            connectedPackage = null;
            for (ResolveInfo resolveInfo : resInfo) {
                if (processName.equals(resolveInfo.activityInfo.processName)) {
                    connectedPackage = resolveInfo.activityInfo.packageName;
                    break;
                }
            }

            if (connectedPackage != null) {
                ConnectedApp();
                return;
            }
            else NoConnectedApp();
        }
        else NoConnectedApp();
    }

    /**
     * Sends only when the image was written and a target is known; otherwise the click only plays
     * the sound.
     */
    private void InsertImage(int index) {
        Uri uri = GetExternalImage(index);
        if (uri != null && connectedPackage != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/png");
            // NEW_TASK is required because the context is a service, not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // setPackage delivers the image straight to the bound app, with no chooser.
            intent.setPackage(connectedPackage);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                // If the target cannot be started, the connection is dropped and the warning comes
                // back.
                connectedPackage = null;
                NoConnectedApp();
            }
        }
    }

    private void PlayClick() {
        // The return-key sound plus a 50 ms vibration, shared with the app view.
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
        vibrator.vibrate(50);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getRecommendedHeight() {
        // The TargetApi annotation only covers the newer call; this runtime check is what keeps
        // older devices from making it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recommendedHeight = context.getInputMethodWindowRecommendedHeight();
        }
        else {
            recommendedHeight = 0 ;
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Children show their pressed state at once, since the panel does not scroll.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // To account for the next keyboard button on the right
        int start_x = getPaddingLeft();
        int width = r - l - getPaddingLeft() - getPaddingRight() - rightWidth;
        int start_y = getPaddingTop();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        int num_cols;
        // Picks the widest grid the height allows, testing 4×3 first. Example: with a grid width
        // of 600, a height of 450 or more gives 4 columns of 3 rows, 200 to 449 gives 6×2, and
        // less gives 12×1.
        if (width * 3 / 4 <= height) num_cols = 4;
        else if (width * 2 / 6 <= height) num_cols = 6;
        else num_cols = 12;
        int num_rows = 12 / num_cols;

        for (int i = 0; i < num_cols; ++i) {
            for (int j = 0; j < num_rows; ++j) {
                // Buttons fill column by column: in the 4×3 grid, column 0 holds 0, 1 and 2, and
                // column 1 holds 3, 4 and 5.
                int it = j + i * num_rows;
                // Multiplying before dividing makes each cell's right edge equal the next cell's
                // left edge, so the cells tile without gaps.
                Buttons[it].layout(
                        i * width / num_cols + start_x,
                        j * height / num_rows + start_y,
                        (i + 1) * width / num_cols + start_x,
                        (j + 1) * height / num_rows + start_y
                );
            }
        }

        NextKeyboardButton.layout(
                start_x + width,
                start_y,
                start_x + width + rightWidth,
                start_y + height
        );
        // Positioned from 0 in parent coordinates, ignoring padding, so it covers the grid area
        // but leaves the picker button usable.
        WarningView.layout(
                0,
                0,
                r - l - rightWidth,
                b - t
        );

        // Re-checks the connection when the binding differs from the last one checked, since the
        // focused app may have changed.
        if (context.getCurrentInputBinding() != checkedBinding) setInputBinding(context.getCurrentInputBinding());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Removes padding and the picker width so the three candidate heights match the 12×1, 6×2
        // and 4×3 tests in onLayout.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight() - rightWidth;
        int desiredHeight1 = desiredWidth * 1 / 12 + getPaddingBottom() + getPaddingTop();
        int desiredHeight2 = desiredWidth * 2 / 6 + getPaddingBottom() + getPaddingTop();
        int desiredHeight3 = desiredWidth * 3 / 4 + getPaddingBottom() + getPaddingTop();

        // A recommended height between the one-row and three-row heights is used. Example: width
        // size 660 with no padding gives desiredWidth 600 and candidates 50, 200 and 450, so a
        // recommendation of 300 is taken as is.
        if (desiredHeight1 <= recommendedHeight && recommendedHeight <= desiredHeight3) {
            setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(recommendedHeight, MeasureSpec.EXACTLY));
            return;
        }

        int chosenHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Otherwise takes the tallest candidate no larger than the available height. In that
        // example, 300 available picks 200, and anything under 200 falls to 50.
        if (chosenHeight >= desiredHeight3) chosenHeight = desiredHeight3;
        else if (chosenHeight >= desiredHeight2) chosenHeight = desiredHeight2;
        else chosenHeight = desiredHeight1;

        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(chosenHeight, MeasureSpec.EXACTLY));
    }
}
