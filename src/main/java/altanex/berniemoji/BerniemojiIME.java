/*
 * Input method service whose input view is a BerniemojiKeyboardView. It keeps that view visible in
 * a non-fullscreen window with no extract or candidate views. Whenever input is bound or
 * restarted, it passes the current input binding to the view, so the view can recheck which app it
 * is attached to.
 */
package altanex.berniemoji;

import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;

public class BerniemojiIME extends InputMethodService {

    private BerniemojiKeyboardView berniemojiKeyboardView;

    private boolean checkAppropriateInput() {
        EditorInfo ei = getCurrentInputEditorInfo();

        return true;
    }

    @Override
    public boolean onEvaluateInputViewShown() {
        // Returning true shows the keyboard even when a hardware keyboard is present.
        return true;
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Never fullscreen, so the target app stays visible above the emoji panel.
        return false;
    }

    @Override
    public void onUpdateExtractingVisibility(EditorInfo ei) {
        setExtractViewShown(false);
    }

    @Override
    public View onCreateInputView() {
        setCandidatesViewShown(false);
        berniemojiKeyboardView = new BerniemojiKeyboardView(this);
        return berniemojiKeyboardView;
    }

    @Override
    public void onBindInput() {
        super.onBindInput();
        // The view exists only after onCreateInputView, so earlier calls skip it; the view's
        // constructor reads the binding itself.
        if (berniemojiKeyboardView != null) {
            berniemojiKeyboardView.setInputBinding(getCurrentInputBinding());
        }
    }

    @Override
    public void onStartInput(EditorInfo info, boolean restarting) {
        super.onStartInput(info, restarting);
        if (berniemojiKeyboardView != null) {
            berniemojiKeyboardView.setInputBinding(getCurrentInputBinding());
        }
    }

}
