/*
 * Import handler that applies the same checks as the backup button: a pending restore leads to the
 * retry dialog and a set initialized flag to the reset dialog. Otherwise NFC must already be ready
 * or pass its check. The list of source names is rebuilt on each click and fed to the fragment's
 * inner adapter. Item taps go to PasswordManagerItemClickListener, which receives the built
 * dialog.
 */
package sharing;

import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.nfc.NfcDialogHelper;
import prefs.AppPreferences;

import com.gallevik.stashpass.R;

import java.util.ArrayList;

public class ImportPasswordManagerClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public ImportPasswordManagerClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.prefs.isRestorePending()) {
            fragment.showRestoreRetryDialog();
        } else if (AppPreferences.isInitialized()) {
            fragment.showResetIncompleteDialog();
        } else if (fragment.prefs.isNfcReady() || new NfcDialogHelper().checkNfc(CompanyListFragment.currentActivity, fragment.nfcAdapter)) {
            // The order of additions fixes each source's position in the adapter, with the
            // spreadsheet entry at 0 followed by five named sources.
            fragment.importNames = new ArrayList<>();
            fragment.importNames.add("Spreadsheet (.csv)");
            fragment.importNames.add("Google Chrome");
            fragment.importNames.add("1Password");
            fragment.importNames.add("LastPass");
            fragment.importNames.add("Dashlane");
            fragment.importNames.add("KeePass");

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme_ReqTap);
            View dialogContents = fragment.getLayoutInflater().inflate(R.layout.import_password_manager_list, null);
            dialogBuilder.setNegativeButton("Cancel", new EmptyDialogListener(fragment));
            dialogBuilder.setView(dialogContents);
            ListView passwordManagerList = dialogContents.findViewById(R.id.password_manager_list);
            AlertDialog alertDialog = dialogBuilder.create();
            View dialogTitle = fragment.getLayoutInflater().inflate(R.layout.import_learn_title, null);
            alertDialog.setCustomTitle(dialogTitle);
            TextView learnTxt = dialogTitle.findViewById(R.id.learnTxt);
            learnTxt.setText(Html.fromHtml("<a href=\"https://cardvault.example/pages/import-instructions\">Learn How </a> "));
            // LinkMovementMethod makes the HTML anchor respond to taps. Without it the link would
            // render but stay inert.
            learnTxt.setMovementMethod(LinkMovementMethod.getInstance());
            // fragment.new is needed because the adapter is an inner class bound to this fragment
            // instance.
            passwordManagerList.setAdapter(fragment.new PasswordManagerAdapter(fragment.getActivity(), R.layout.import_password_manager_list, fragment.importNames));
            passwordManagerList.setOnItemClickListener(new PasswordManagerItemClickListener(fragment, alertDialog));
            alertDialog.show();
        }
    }
}
