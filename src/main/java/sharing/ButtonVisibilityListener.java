package sharing;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Updates the import dialog's buttons when it is shown: hides the OK button and shows a
 * warning on the cancel button when the selected accounts do not fit into the stash.
 */
public class ButtonVisibilityListener implements DialogInterface.OnShowListener
{
    public ButtonVisibilityListener(SettingsFragment settings)
    {
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        // A total above 100 percent means the selection does not fit. In that case OK is hidden
        // and the warning is shown under Cancel; exactly 100 still fits.
        if(SettingsFragment.totalDataPercent >100)
        {

            String cancel = "<font color='#046d8b'>Cancel</font>" + "<br> " + "<br>" +
                    "<font color='red'>Too many accounts for your Stash! Please deselect some accounts to fit.</font>";
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText((Html.fromHtml(cancel)), TextView.BufferType.SPANNABLE);
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
        else
        {

            String cancel = "<font color='#046d8b'>Cancel</font>";
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText((Html.fromHtml(cancel)), TextView.BufferType.SPANNABLE);
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }
}
