/*
 * A transparent, fit-centered image button that dims its image while pressed; the caller sets the
 * image itself.
 */
package altanex.berniemoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class BernieButton extends ImageButton {
    public BernieButton(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DST_IN scales the image by the filter's alpha of 150 out of 255, so the pressed
                // image is drawn at about 59% opacity.
                setColorFilter(Color.argb(150, 155, 155, 155),
                        PorterDuff.Mode.DST_IN);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Clearing the filter on up or cancel brings back the full image.
                setColorFilter(null);
                break;
        }
        return super.onTouchEvent(event);
    }
}
