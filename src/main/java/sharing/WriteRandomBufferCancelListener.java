/*
 * Runs when the tap dialog is cancelled. It clears the erase, format and read modes and vibrates.
 * It then fills 32768 bytes with random data and builds a task with byte 73 over offset 0 to 32768
 * on the current tag. The task runs only if it reports ready, yet the progress layer is shown and
 * the company list hidden either way.
 */
package sharing;

import android.content.DialogInterface;
import android.view.View;

import java.util.Random;

import app.nfc.MemoryLocationTask;

public class WriteRandomBufferCancelListener implements DialogInterface.OnCancelListener {
    public final CompanyListFragment fragment;

    public WriteRandomBufferCancelListener(CompanyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.eraseCardMode = false;
        fragment.formatCardMode = false;
        fragment.readCardMode = false;
        fragment.currentDialog.cancel();
        MemoryLocationTask.vibrate3(fragment.getActivity());
        byte[] buffer = new byte[32768];
        new Random().nextBytes(buffer);
        byte[] additional = new byte[0];
        fragment.nfcTask = new MemoryLocationTask(fragment.getActivity(), (byte) 73, fragment.currentTag, 0, 32768, buffer, additional);
        if (fragment.nfcTask.isReady()) {
            fragment.nfcTask.execute(new Void[0]);
            fragment.currentDialog.cancel();
        }
        fragment.currentDialog.cancel();
        fragment.progressBarLayer.setVisibility(View.VISIBLE);
        fragment.companyRecycler.setVisibility(View.GONE);
    }
}
