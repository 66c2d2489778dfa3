/*
 * Handles the select-all checkbox of the import dialog. Checking it clears the selection lists,
 * marks every row checked and selected, then unmarks each row missing a company, nickname or
 * password. Unchecking it unmarks every row and puts each row's account and company ids in the
 * unselected lists. Both paths then refresh the totals and update Cancel and Submit of
 * SettingsFragment.importDialog, using the same 100 percent limit as AccountMultiChoiceListener,
 * which checks only company and nickname.
 */
package sharing;

import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import util.DebugLog;

/**
 * Selects or clears every account of the import dialog at once.
 */
public class SelectAllListener implements View.OnClickListener {
    public final SettingsFragment fragment;
    public final ArrayList unselectedIds;
    public final ArrayList unselectedCompanyIds;
    /**
     * The same array the import dialog uses for its checked rows, indexed like importNicknames.
     */
    public final boolean[] checkedStates;
    /**
     * The view shown after the update; it is not the clicked checkbox, which arrives as the
     * onClick parameter.
     */
    public final View view;

    public SelectAllListener(SettingsFragment fragment, ArrayList unselectedIds, ArrayList unselectedCompanyIds,
                             boolean[] checkedStates, View view) {
        this.fragment = fragment;
        this.unselectedIds = unselectedIds;
        this.unselectedCompanyIds = unselectedCompanyIds;
        this.checkedStates = checkedStates;
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        // The clicked view must be a CompoundButton, or the cast throws ClassCastException.
        if (((CompoundButton) view).isChecked()) {
            // The lists are emptied first, so they are rebuilt from scratch and hold no ids from
            // earlier taps.
            fragment.selectedRows.clear();
            unselectedIds.clear();
            unselectedCompanyIds.clear();
            DebugLog.message("Checked:").append(fragment.importNicknames.size());
            System.out.println("Checked:" + fragment.importNicknames.size());
            // The loop runs over importNicknames, so checkedStates, accountIds and companyIds need
            // at least as many entries.
            for (int i = 0; i < fragment.importNicknames.size(); i++) {
                // checkedStates follows the rows checked in the list view.
                checkedStates[i] = true;
                SettingsFragment.importDialog.getListView().setItemChecked(i, true);

                fragment.selectedRows.add(i);
                unselectedIds.remove(SettingsFragment.accountIds.get(i));
                unselectedCompanyIds.remove(fragment.companyIds.get(i));
                String TAG = SettingsFragment.TAG;
                DebugLog.message("stashItemPosition:add:").append(fragment.selectedRows);

                // incomplete accounts stay unselected
                if (fragment.importCompanies.get(i).length() == 0
                        || fragment.importNicknames.get(i).length() == 0
                        || fragment.importPasswords.get(i).length() == 0) {
                    checkedStates[i]=false;
                    SettingsFragment.importDialog.getListView().setItemChecked(i, false);
                    fragment.selectedRows.remove(Integer.valueOf(i));
                    unselectedIds.add(SettingsFragment.accountIds.get(i));
                    unselectedCompanyIds.add(fragment.companyIds.get(i));
                }
            }
        } else {
            System.out.println("Un-Checked");
            fragment.selectedRows.clear();
            unselectedIds.clear();
            unselectedCompanyIds.clear();
            for (int i = 0; i < fragment.importNicknames.size(); i++) {
                checkedStates[i] = false;
                SettingsFragment.importDialog.getListView().setItemChecked(i, false);
                fragment.selectedRows.remove(Integer.valueOf(i));
                // After the loop, the unselected lists hold every row's ids in row order.
                unselectedIds.add(SettingsFragment.accountIds.get(i));
                unselectedCompanyIds.add(fragment.companyIds.get(i));
                String TAG = SettingsFragment.TAG;
                DebugLog.message("stashItemPosition:remove:").append(fragment.selectedRows);
            }
        }
        // The totals are recomputed from the rebuilt selectedRows before the percent check.
        fragment.refreshImportTotals();
        SettingsFragment.showViewOnUiThread(fragment, this.view);
        // Above 100 Submit is hidden and the warning is shown under Cancel; otherwise Submit is
        // shown again.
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
