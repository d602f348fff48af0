/*
 * App screen laid out top to bottom: logo, instruction text, a 2×2 grid of link buttons, then a
 * 3×4 grid of emoji buttons. Clicking an emoji copies its raw PNG into a new media store entry and
 * opens a share chooser for it. onMeasure adds up the same sizes onLayout places, so the two must
 * change together. The height grows with the width, and the activity's ScrollView lets it scroll.
 */
package altanex.berniemoji;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

class BerniemojiView extends ViewGroup {
    public BerniemojiView(Context context) {
        super(context);

        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        resources = context.getResources();
        contentResolver = context.getContentResolver();

        Logo = new ImageView(context);
        Logo.setImageResource(R.mipmap.logo);
        Logo.setPadding(10, 10, 10, 10);
        addView(Logo);

        Instructions = new TextView(context);
        Instructions.setText("Share Berniemojis with your friends by clicking one of the emojis below, or install the Bernimoji keyboard.\n" +
                "To install the Bernimoji keyboard, go to Settings > Language & Input and tap on Bernimojis!");
        Instructions.setTextSize(14);
        Instructions.setPadding(20, 20, 20, 20);
        addView(Instructions);

        BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.mipmap.logo);
        // Height-to-width ratio of the logo bitmap, so the logo keeps its shape when drawn at full
        // width.
        LogoRatio = (float) bd.getBitmap().getHeight() / bd.getBitmap().getWidth();
        // Margin around the logo and text as a fraction of width; at 0 there is none.
        LogoPad = 0;
        // Fixed height in pixels for the instructions, whatever the text size or width.
        InstructionHeight = 400;

        // Gap around the link buttons as a fraction of width, here 1%.
        ButtonPad = 0.01f;
        bd = (BitmapDrawable)getResources().getDrawable(R.mipmap.ab1a);
        // All four link buttons take the aspect ratio of the first button's resting image.
        ButtonRatio = (float) bd.getBitmap().getHeight() / bd.getBitmap().getWidth();

        OnClickListener ClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayClick();
                int selected_item = (Integer) v.getTag();
                // The tag is the index 0 to 11, which picks image b1 to b12.
                ShareImage(selected_item);
            }
        };

        // 12 emoji share buttons in a grid at the bottom
        Buttons = new BernieButton[12];
        for (int i = 0; i < Buttons.length; ++i) {
            Buttons[i] = new BernieButton(context);
            Buttons[i].setImageResource(GetImage(i));
            Buttons[i].setTag(i);
            Buttons[i].setId(i);
            Buttons[i].setOnClickListener(ClickListener);
            addView(Buttons[i]);
        }

        // 4 website action buttons in a 2x2 grid above the emojis
        ActionButtons = new ActionButton[4];
        ActionButtons[0] = new ActionButton(context, "https://www.berniesanders.com",
                R.mipmap.ab1a, R.mipmap.ab1b);
        ActionButtons[1] = new ActionButton(context, "https://secure.actblue.com/contribute/page/lets-go-bernie",
                R.mipmap.ab2a, R.mipmap.ab2b);
        ActionButtons[2] = new ActionButton(context, "https://www.usa.gov/register-to-vote",
                R.mipmap.ab3a, R.mipmap.ab3b);
        ActionButtons[3] = new ActionButton(context, "http://www.appmaker.example/",
                R.mipmap.ab4a, R.mipmap.ab4b);

        for (int i = 0; i < ActionButtons.length; ++i) {
            addView(ActionButtons[i]);
        }
    }

    private void PlayClick() {
        audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
        vibrator.vibrate(50);
    }

    private int GetImage(int index) {
        return resources.getIdentifier("b" + (index + 1), "mipmap",
                context.getPackageName());
    }

    private int GetRawImage(int index) {
        return resources.getIdentifier("b" + (index + 1), "raw",
                context.getPackageName());
    }

    /**
     * Inserts a new external image entry titled with the index; if opening it in read mode throws
     * FileNotFoundException, the raw PNG is copied in, and any failing step returns null.
     */
    private Uri GetExternalImage(int index) {
        String title = "Berniemoji " + index;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream out = contentResolver.openOutputStream(uri, "r");
            out.close();
        } catch (FileNotFoundException e) {
            try {
                OutputStream out = contentResolver.openOutputStream(uri, "w");
                InputStream in = getResources().openRawResource(GetRawImage(index));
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
            e.printStackTrace();
            uri = null;
        }

        return uri;
    }

    private void ShareImage(int index) {
        Uri uri = GetExternalImage(index);
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The chooser lets the user pick the receiving app each time.
            context.startActivity(Intent.createChooser(intent, "Share Berniemoji"));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int start_x = getPaddingLeft();
        int width = r - l - getPaddingLeft() - getPaddingRight();

        // The logo is (width − 2·pad) wide and that times LogoRatio tall. Example: width 1000 with
        // LogoPad 0 gives pad 0 and a 1000-wide logo 1000·LogoRatio tall.
        int pad_size = (int) (width * LogoPad);
        int start_y = getPaddingTop() + pad_size;
        int end_y = start_y + (int) ((width - pad_size * 2) * LogoRatio);

        // This will be centered horizontally
        Logo.layout(
                start_x + pad_size,
                start_y,
                start_x + width - pad_size,
                end_y);

        start_y = end_y + pad_size;
        end_y = start_y + InstructionHeight;

        Instructions.layout(
                start_x + pad_size,
                start_y,
                start_x + width - pad_size,
                end_y);

        // Lay out 4 buttons
        start_y = end_y + pad_size;
        // pad_size now changes from the logo margin to the link-button gap: 1% of width, e.g. 10
        // for width 1000.
        pad_size = (int) (ButtonPad * width);

        // Two columns and three gaps: (1000 − 30) / 2 = 485 pixels each.
        int buttonWidth = (width - 3 * pad_size) / 2;
        int buttonHeight = (int) (buttonWidth * ButtonRatio);

        // Top left
        ActionButtons[0].layout(
                start_x + pad_size,
                start_y + pad_size,
                start_x + pad_size + buttonWidth,
                start_y + pad_size + buttonHeight);

        // Top right
        ActionButtons[1].layout(
                start_x + pad_size * 2 + buttonWidth,
                start_y + pad_size,
                start_x + pad_size * 2 + buttonWidth * 2,
                start_y + pad_size + buttonHeight);

        // Bottom left
        ActionButtons[2].layout(
                start_x + pad_size,
                start_y + pad_size * 2 + buttonHeight,
                start_x + pad_size + buttonWidth,
                start_y + pad_size * 2 + buttonHeight * 2);

        // Bottom right
        ActionButtons[3].layout(
                start_x + pad_size * 2 + buttonWidth,
                start_y + pad_size * 2 + buttonHeight,
                start_x + pad_size * 2 + buttonWidth * 2,
                start_y + pad_size * 2 + buttonHeight * 2);

        // Lay out 12 buttons
        start_y += pad_size * 3 + buttonHeight * 2;

        // Emoji cells are square, width/3 wide, so four rows take about width·4/3 of height; width
        // 1000 gives 333-pixel cells.
        int num_cols = 3;
        int num_rows = 12 / num_cols;
        int button_size = width / num_cols;
        for (int i = 0; i < num_cols; ++i) {
            for (int j = 0; j < num_rows; ++j) {
                // Row-major order: row 0 holds 0, 1 and 2, and row 1 holds 3, 4 and 5.
                int it = i + j * num_cols;
                Buttons[it].layout(
                        i * button_size + start_x,
                        j * button_size + start_y,
                        (i + 1) * button_size + start_x,
                        (j + 1) * button_size + start_y
                );
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int pad_size = (int) (ButtonPad * desiredWidth);
        int buttonWidth = (desiredWidth - 3 * pad_size) / 2;
        int buttonHeight = (int) (buttonWidth * ButtonRatio);

        // Adds top padding, the logo margins, the logo, the instructions, three gaps, two
        // link-button rows and width·4/3 for the emoji rows, matching what onLayout places.
        int desiredHeight = getPaddingTop() +
                3 * (int) (LogoPad * desiredWidth) +
                (int) ((desiredWidth - 2 * desiredWidth * LogoPad) * LogoRatio) +
                InstructionHeight +
                3 * pad_size +
                2 * buttonHeight +
                desiredWidth * 4 / 3;

        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // True because the view sits inside a ScrollView, so a touch that starts a scroll does not
        // flash a button as pressed.
        return true;
    }

    Context context;
    AudioManager audioManager;
    ContentResolver contentResolver;
    Vibrator vibrator;
    Resources resources;
    BernieButton[] Buttons;
    ActionButton[] ActionButtons;
    int InstructionHeight;
    float ButtonPad;
    float LogoPad;
    float ButtonRatio;
    ImageView Logo;
    TextView Instructions;
    float LogoRatio;
}
