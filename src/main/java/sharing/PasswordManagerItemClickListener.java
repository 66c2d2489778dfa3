package sharing;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Item click on the "import from" list: remembers the picked source and opens the document picker
 * for its CSV export. The file comes back to SettingsFragment.onActivityResult with code 44.
 */
public class PasswordManagerItemClickListener implements AdapterView.OnItemClickListener {
    public final SettingsFragment fragment;
    public final AlertDialog dialog;

    public PasswordManagerItemClickListener(SettingsFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        fragment.operation = fragment.importNames.get(position);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        fragment.startActivityForResult(intent, 44);
    }
}
