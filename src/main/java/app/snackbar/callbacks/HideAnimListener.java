/*
 * Listens to a bottom bar's hide animation. When the animation starts, the content layout's b view
 * fades from fully opaque to transparent over 180 ms, and its c view does the same when visible.
 * When the animation ends, d is called on the bar with the event code stored at construction.
 */
package app.snackbar.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class HideAnimListener extends AnimatorListenerAdapter {

        public final BaseTransientBottomBar bottomBar;
        public final int dismissEvent;

        public HideAnimListener(BaseTransientBottomBar bottomBar, int dismissEvent) {
            this.bottomBar = bottomBar;
            this.dismissEvent = dismissEvent;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // The cast assumes the bar's d field holds a SnackbarContentLayout; any other type
            // throws ClassCastException here.
            SnackbarContentLayout contentLayout = (SnackbarContentLayout) bottomBar.d;
            // Fade out the message view.
            contentLayout.b.setAlpha(1f);
            // Alpha is forced to 1 first so the fade always starts from full opacity, whatever an
            // earlier animation left.
            contentLayout.b.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .setStartDelay(0)
                    .start();

            // A c view that is not visible is skipped, so its alpha stays as it was.
            if (contentLayout.c.getVisibility() == View.VISIBLE) {
                // Fade out the action view as well, but only if it is shown.
                contentLayout.c.setAlpha(1f);
                contentLayout.c.animate()
                        .alpha(0f)
                        .setDuration(180)
                        .setStartDelay(0)
                        .start();
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Passes on the dismissEvent captured in the constructor unchanged.
            bottomBar.d(dismissEvent);
        }
}
