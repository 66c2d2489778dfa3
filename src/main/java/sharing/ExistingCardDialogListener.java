package sharing;

import android.content.DialogInterface;
import android.os.Bundle;

import com.gallevik.stashpass.R;

public class ExistingCardDialogListener implements DialogInterface.OnClickListener {
    public final AccountsFragment fragment;

    public ExistingCardDialogListener(AccountsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle args = new Bundle();
        args.putString("initialize", "ExistingCard");
        androidx.fragment.app.k_2 frag = new SettingsFragment();
        frag.k0(args);
        androidx.fragment.app.q_2 fm = fragment.g().o();
        androidx.fragment.app.t_2 ft = new androidx.fragment.app.a_2(fm);
        ft.f(R.id.content_frame, frag);
        ft.c();
    }
}
