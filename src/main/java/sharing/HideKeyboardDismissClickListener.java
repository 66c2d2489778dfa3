/*
 * Dialog button handler that hides the soft keyboard tied to the clicked view's window and then
 * dismisses the dialog. For a null view only the keyboard step is skipped. HIDE_NOT_ALWAYS leaves
 * a keyboard that was shown with SHOW_FORCED on screen.
 */
package sharing;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class HideKeyboardDismissClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;
    public final Dialog dialog;

    public HideKeyboardDismissClickListener(SettingsFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        dialog.dismiss();
    }
}
