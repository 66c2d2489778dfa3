/*
 * Forwards every click it receives to the static autofill switch in SettingsFragment, as though
 * that switch had been tapped.
 */
package sharing;

import android.view.View;

public class ButtonClickRelay implements View.OnClickListener {
    public ButtonClickRelay(SettingsFragment cfg) {
    }

    @Override
    public void onClick(View view) {
        SettingsFragment.autofillSwitch.performClick();
    }
}
