package app.colors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;

import androidx.core.graphics.ColorUtils;

public class ColorStateUtils {

    public static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    public static final int[] STATE_SELECTED_PRESSED = {android.R.attr.state_selected, android.R.attr.state_pressed};
    public static final int[] STATE_SELECTED = {android.R.attr.state_selected};

    /**
     * Resolves a color from the given ColorStateList for the provided state and applies double alpha.
     */
    public static int getColorWithDoubledAlpha(ColorStateList csl, int[] state) {
        // A null list resolves to transparent; a state the list does not match falls back to its
        // default color.
        int rgb = csl != null ? csl.getColorForState(state, csl.getDefaultColor()) : Color.TRANSPARENT;
        // Doubling is capped at 255, so 0x40 becomes 0x80 but 0x90 becomes 0xFF rather than
        // overflowing into the RGB bits.
        int newAlpha = Math.min(2 * Color.alpha(rgb), 255);
        return ColorUtils.setAlphaComponent(rgb, newAlpha);
    }

    public static final int[] STATE_ENABLED_PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};

    /**
     * Returns the given list, or a transparent one when it is null.
     */
    public static ColorStateList sanitizeColors(ColorStateList csl) {
        if (csl != null) {
            int sdk = Build.VERSION.SDK_INT;
            // Only on SDK 22 through 27, and only when the default color is fully transparent, is
            // the enabled-pressed color looked up; its result is discarded and the same list is
            // returned either way.
            if (sdk >= 22 && sdk <= 27 && Color.alpha(csl.getDefaultColor()) == 0) {
                Color.alpha(csl.getColorForState(STATE_ENABLED_PRESSED, 0));
            }
            return csl;
        }
        // A null list becomes a single transparent color so callers never receive null.
        return ColorStateList.valueOf(0);
    }

    /**
     * True when the states hold enabled together with focused, pressed or hovered.
     */
    public static boolean isEnabledAndInteracting(int[] states) {
        boolean enabled = false;
        boolean interacting = false;
        // Order of states does not matter; duplicates only set the same flag again.
        for (int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed
                    || state == android.R.attr.state_hovered) {
                interacting = true;
            }
        }
        return enabled && interacting;
    }
}
