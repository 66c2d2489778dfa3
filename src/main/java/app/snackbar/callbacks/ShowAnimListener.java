/*
 * Listens to a bottom bar's show animation, mirroring the hide listener. On start, b and, when
 * visible, c are reset to transparent and fade in to full opacity over 180 ms after a 70 ms delay.
 * On end, e() is called on the bar.
 */
package app.snackbar.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.SnackbarContentLayout;

public class ShowAnimListener extends AnimatorListenerAdapter {

        public final BaseTransientBottomBar bottomBar;

        public ShowAnimListener(BaseTransientBottomBar bottomBar) {
            this.bottomBar = bottomBar;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            // Same cast as on hide; a non-SnackbarContentLayout d throws ClassCastException.
            SnackbarContentLayout contentLayout = (SnackbarContentLayout) bottomBar.d;
            // Fade in the message view.
            contentLayout.b.setAlpha(0f);
            // With the 70 ms delay, this fade finishes 250 ms after the start (70 + 180).
            contentLayout.b.animate()
                    .alpha(1f)
                    .setDuration(180)
                    .setStartDelay(70)
                    .start();

            // Fade in the action view as well, but only if it is shown.
            if (contentLayout.c.getVisibility() == View.VISIBLE) {
                // Alpha is reset only for a visible c, so a hidden c keeps its current alpha.
                contentLayout.c.setAlpha(0f);
                contentLayout.c.animate()
                        .alpha(1f)
                        .setDuration(180)
                        .setStartDelay(70)
                        .start();
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // e() runs only once the show animation ends, not when it starts.
            bottomBar.e();
        }

}
