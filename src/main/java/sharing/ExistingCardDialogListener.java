/*
 * On any button, replaces the main content frame with a new SettingsFragment whose arguments set
 * initialize to ExistingCard. The transaction is committed without being added to the back stack,
 * so Back does not restore the previous fragment.
 */
package sharing;

import android.content.DialogInterface;
import android.os.Bundle;

import com.gallevik.stashpass.R;

public class ExistingCardDialogListener implements DialogInterface.OnClickListener {
    public final CompanyListFragment fragment;

    public ExistingCardDialogListener(CompanyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle args = new Bundle();
        args.putString("initialize", "ExistingCard");
        androidx.fragment.app.Fragment frag = new SettingsFragment();
        frag.setArguments(args);
        androidx.fragment.app.FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, frag);
        ft.commit();
    }
}
