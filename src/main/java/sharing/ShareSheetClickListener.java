/*
 * Click handler for a bottom-sheet entry shown by CompanyListFragment. It triggers the fragment's
 * cancel-select button, cancels the sheet, and starts SharingEditActivity from the fragment.
 */
package sharing;

import android.content.Intent;
import android.view.View;

import com.gallevik.stashpass.activity.SharingEditActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class ShareSheetClickListener implements View.OnClickListener {
    public final BottomSheetDialog sheet;
    public final CompanyListFragment fragment;

    public ShareSheetClickListener(CompanyListFragment accountsFragment, BottomSheetDialog mBottomSheetDialog) {
        this.sheet = mBottomSheetDialog ;
        this.fragment = accountsFragment;
    }

    @Override
    public void onClick(View view) {

        // callOnClick runs that button's own click listener directly, before the sheet is
        // dismissed.
        fragment.cancelSelectButton.callOnClick();
        sheet.cancel();
        Intent intent = new Intent(fragment.getActivity(), SharingEditActivity.class);
        fragment.startActivity(intent);

    }
}
