/*
 * Wraps a click listener so that each click first passes the clicked view to the wrapped listener
 * and then calls b(1) on the held Snackbar.
 */
package app.snackbar.callbacks;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class ActionClickListener implements View.OnClickListener {

    public final Snackbar snackbar;

    public final View.OnClickListener clickListener;

    public ActionClickListener(Snackbar snackbar, View.OnClickListener clickListener) {
        this.snackbar = snackbar;
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {
        // The wrapped listener runs first; if it throws, b(1) is never reached.
        clickListener.onClick(view);
        // Now dismiss the Snackbar
        snackbar.b(1);
    }
}
