/*
 * Confirmation handler that puts the fragment in read mode, hides its progress layer and shows a
 * tap dialog titled Write Random Buffer 32,768 as the current dialog. The Cancel button dismisses
 * rather than cancels, so only a real cancel, such as Back, reaches
 * WriteRandomBufferCancelListener, which starts the random write.
 */
package sharing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.gallevik.stashpass.R;

public class WriteRandomBufferClickListener implements DialogInterface.OnClickListener {
    public final CompanyListFragment fragment;

    public WriteRandomBufferClickListener(CompanyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.readCardMode = true;
        fragment.progressBarLayer.setVisibility(View.GONE);
        fragment.currentDialog = new Dialog(fragment.getActivity());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme_ReqTap);
        alertDialogBuilder.setTitle("Write Random Buffer 32,768");
        alertDialogBuilder.setMessage(R.string.tapCard_del_title);
        alertDialogBuilder.setNegativeButton("Cancel", new DismissDialogListener2(fragment));

        fragment.currentDialog = alertDialogBuilder.create();
        // The cancel listener goes on the same object stored in currentDialog, since that listener
        // cancels currentDialog itself.
        fragment.currentDialog.setOnCancelListener(new WriteRandomBufferCancelListener(fragment));
        fragment.currentDialog.show();
    }
}
