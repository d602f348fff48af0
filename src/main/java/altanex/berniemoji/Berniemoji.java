/*
 * Launcher activity that wraps a BerniemojiView in a ScrollView, because the view measures itself
 * taller than most screens.
 */
package altanex.berniemoji;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;

public class Berniemoji extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new BerniemojiView(this);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(view);
        // fillViewport stretches the view to at least the screen height when it is shorter.
        scrollView.setFillViewport(true);
        setContentView(scrollView);
    }

    BerniemojiView view;
}
