/*
 * An image button that shows one drawable at rest and another while touched, and opens its stored
 * URL through ACTION_VIEW when clicked. The constructor sets the resting image and installs the
 * click listener. onTouchEvent only swaps the images and then hands the event to the base class,
 * which still performs the click.
 */
package altanex.berniemoji;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

class ActionButton extends ImageButton {
    public ActionButton(Context context, String URL, int normalImage, int pressedImage) {
        super(context);

        this.URL = URL;
        this.normalImage = normalImage;
        this.pressedImage = pressedImage;

        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(Color.TRANSPARENT);
        setImageResource(normalImage);

        View.OnClickListener ClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActionButton.this.URL is read at click time, so a change to the field applies
                // from the next click.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ActionButton.this.URL));
                getContext().startActivity(browserIntent);
            }
        };

        setOnClickListener(ClickListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setImageResource(pressedImage);
                break;
            // Up, cancel and pointer-up all restore the resting image, so an abandoned gesture
            // does not leave it looking pressed.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                setImageResource(normalImage);
                break;
        }
        // Passing the event on keeps the normal press and click handling working.
        return super.onTouchEvent(event);
    }

    String URL;
    int normalImage;
    int pressedImage;
}
