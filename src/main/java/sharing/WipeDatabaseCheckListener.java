/*
 * Prints to standard output whether the clicked button is checked; the SettingsFragment passed to
 * the constructor is not kept.
 */
package sharing;

import android.view.View;
import android.widget.CompoundButton;

public class WipeDatabaseCheckListener implements View.OnClickListener {
    public WipeDatabaseCheckListener(SettingsFragment settingsFragment) {
    }

    @Override
    public void onClick(View view) {

        // The cast needs a CompoundButton view; any other view throws ClassCastException.
        boolean checked = ((CompoundButton) view).isChecked();

        if (checked) {
            System.out.println("checked:Wipe DataBase True::");
        } else {
            System.out.println("Un-Checked: Don't Wipe Data Base");
        }

    }
}
