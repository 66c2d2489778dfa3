/*
 * Retry button handler. It closes the dialog and then asks CompanyListFragment.reloadCompanies to
 * reload, using the fragment and password it was built with and false as the third argument.
 */
package sharing;

import android.content.DialogInterface;

public class RetryDialogListener implements DialogInterface.OnClickListener {
    public final CompanyListFragment fragment;
    public final String password;

    public RetryDialogListener(CompanyListFragment accountsFragment, String password) {
        this.fragment = accountsFragment;
        this.password = password;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        CompanyListFragment.reloadCompanies(fragment, password, false);
    }
}
