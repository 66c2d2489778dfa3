/*
 * Manages the multi-choice rows of the import dialog, one tap at a time. A tap on a row with both
 * a company name and a nickname adds it to or drops it from fragment.selectedRows and moves its
 * account and company ids out of or into the unselected lists. A tap on a row missing either name
 * is undone. After every tap the Cancel and Submit buttons of the static
 * SettingsFragment.importDialog are updated from SettingsFragment.totalDataPercent.
 */
package sharing;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import util.DebugLog;

/**
 * Keeps the import selection and the stash size warning in step with the
 * account list of the import dialog.
 */
public class AccountMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final SettingsFragment fragment;
    /**
     * Array shared with the dialog and indexed like importCompanies; this listener only ever sets
     * entries to false.
     */
    public final boolean[] checkedStates;
    /**
     * Account ids of the rows not taken, kept in step with unselectedCompanyIds.
     */
    public final ArrayList unselectedIds;
    public final ArrayList unselectedCompanyIds;
    public final View view;

    public AccountMultiChoiceListener(SettingsFragment fragment, boolean[] checkedStates, ArrayList unselectedIds, ArrayList unselectedCompanyIds, View view) {
        this.fragment = fragment;
        this.checkedStates = checkedStates;
        this.unselectedIds = unselectedIds;
        this.unselectedCompanyIds = unselectedCompanyIds;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Only accounts with a company name and a nickname can be selected
        if (fragment.importCompanies.get(which).length() != 0
                && fragment.importNicknames.get(which).length() != 0) {
            if (isChecked) {
                // If user selected a item then need to add list
                fragment.selectedRows.add(which);
                unselectedIds.remove(SettingsFragment.accountIds.get(which));
                unselectedCompanyIds.remove(fragment.companyIds.get(which));
            } else {
                // If user un-selected a item then need to remove list
                fragment.selectedRows.remove(Integer.valueOf(which));
                unselectedIds.add(SettingsFragment.accountIds.get(which));
                unselectedCompanyIds.add(fragment.companyIds.get(which));
                String TAG1 = SettingsFragment.TAG;
                DebugLog.message("Remove A/c IDs==>").append(SettingsFragment.accountIds.get(which));
            }
            // Runs before the percent check below, which reads SettingsFragment.totalDataPercent.
            fragment.refreshImportTotals();
            SettingsFragment.showViewOnUiThread(fragment, view);
        } else {
            String TAG1 = SettingsFragment.TAG;
            // The tap is reverted in the checked array, in selectedRows and in the list view, so
            // an incomplete row never shows as checked; the totals are not refreshed on this path.
            checkedStates[which] = false;
            fragment.selectedRows.remove(Integer.valueOf(which));
            unselectedIds.add(SettingsFragment.accountIds.get(which));
            unselectedCompanyIds.add(fragment.companyIds.get(which));
            SettingsFragment.importDialog.getListView().setItemChecked(which, false);
        }
        // Only a total above 100 hides Submit and adds the warning under Cancel; exactly 100 still
        // allows the import.
        if(SettingsFragment.totalDataPercent>100){
            String TAG1 = SettingsFragment.TAG;
            DebugLog.message("totalDataPercentVal>100===>").append(SettingsFragment.totalDataPercent);
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(Html.fromHtml("<font color='#046d8b'>Cancel</font><br> <br><font color='red'>Too many accounts for your Stash! Please deselect some accounts to fit.</font>"), TextView.BufferType.SPANNABLE);
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }else{
            String TAG1 = SettingsFragment.TAG;
            DebugLog.message("totalDataPercentVal Else===>").append(SettingsFragment.totalDataPercent);
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(Html.fromHtml("<font color='#046d8b'>Cancel</font>"), TextView.BufferType.SPANNABLE);
            SettingsFragment.importDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        }
    }
}
