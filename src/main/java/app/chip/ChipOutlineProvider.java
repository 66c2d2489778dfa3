/*
 * Feeds a Chip's shape to the framework as the view outline, so shadows and clipping follow the
 * chip's ChipDrawable. When the chip has no drawable, the outline is made transparent instead.
 */
package app.chip;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build.VERSION_CODES;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

public class ChipOutlineProvider extends ViewOutlineProvider {
    public final Chip chip;

    public ChipOutlineProvider(Chip chip) {
        this.chip = chip;
    }

    /**
     * Outline providers exist from Lollipop on, and the annotation limits this method to those
     * versions.
     */
    @TargetApi(VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(View view, Outline outline) {
        ChipDrawable chipDrawable = (ChipDrawable) this.chip.getChipDrawable();
        if (chipDrawable != null) {
            chipDrawable.getOutline(outline);
        } else {
            // without a drawable the outline is made fully transparent
            outline.setAlpha(0.0F);
        }

    }
}
