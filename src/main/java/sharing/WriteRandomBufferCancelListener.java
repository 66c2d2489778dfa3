package sharing;

import android.content.DialogInterface;
import android.view.View;

import java.util.Random;

import app.nfc.MemoryLocationTask;

public class WriteRandomBufferCancelListener implements DialogInterface.OnCancelListener {
    public final AccountsFragment fragment;

    public WriteRandomBufferCancelListener(AccountsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.eraseCardMode = false;
        fragment.formatCardMode = false;
        fragment.readCardMode = false;
        fragment.currentDialog.cancel();
        MemoryLocationTask.vibrate3(fragment.g());
        byte[] buffer = new byte[32768];
        new Random().nextBytes(buffer);
        byte[] additional = new byte[0];
        fragment.nfcTask = new MemoryLocationTask(fragment.g(), (byte) 73, fragment.lastProcessedTag, 0, 32768, buffer, additional);
        if (fragment.nfcTask.b()) {
            fragment.nfcTask.execute(new Void[0]);
            fragment.currentDialog.cancel();
        }
        fragment.currentDialog.cancel();
        fragment.progressBarLayer.setVisibility(View.VISIBLE);
        fragment.companyRecycler.setVisibility(View.GONE);
    }
}
