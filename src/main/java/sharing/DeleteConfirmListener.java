/*
 * Handles the reset button of the delete confirmation dialog. The typed text must spell DELETE
 * with at least one capital letter; otherwise the confirmation reopens with its error line. On a
 * match it marks the delete as requested and, when resets are allowed, wipes the local database
 * and preferences at once and restarts the app, or else asks for the card to be tapped.
 */
package sharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.data.AccountWriter;
import app.data.DatabaseHelper;
import app.nfc.AppState;

import java.util.Random;
import java.util.regex.Pattern;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {

	public final CardResetFragment fragment;
	public final View view;
	public final EditText text;

	public
	DeleteConfirmListener(CardResetFragment fragment, View view, EditText edittext)
	{
		this.fragment = fragment;
		this.view = view;
		this.text = edittext;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		InputMethodManager imm = (InputMethodManager)	fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		String temp = text.getText().toString();
		// "Delete" passes both checks, while "delete" fails the pattern because it has no capital
		// letter.
		if (Pattern.matches("(.*[A-Z].*)",text.getText().toString()) && temp.equalsIgnoreCase("DELETE"))
		{
			dialog.dismiss();
			//RESET, begin the reset process

			fragment.deleteRequested = true;
			if(fragment.stashPrefs.isResetAllowed())
			{
				CardResetFragment.cardDatabase = DatabaseHelper.getInstance(fragment.getActivity());

				// length of the stored stash data
				fragment.dataLength = AccountWriter.computeNextMemoryLocation(CardResetFragment.cardDatabase, -1);

				byte[] data = new byte[fragment.dataLength];

				Random generator = new Random();
				generator.nextBytes(data);

				// number of 64-byte blocks
				int totalWrites = fragment.dataLength / 64;

				AppState.currentActivity = this.fragment.getActivity();


				fragment.barLayer.setVisibility(View.VISIBLE);
				fragment.textLayer.setVisibility(View.GONE);

				// wipe the local stash data
				CardResetFragment.cardDatabase = DatabaseHelper.getInstance(fragment.getActivity());
				// The helper is closed before its database file is deleted, and the preferences
				// are cleared afterwards, the same order as CardResetFragment.wipeDatabase.
				CardResetFragment.cardDatabase.close();
				fragment.getActivity().deleteDatabase("accountManager");
				fragment.stashPrefs.setResetPending(false);
				fragment.stashPrefs.setMasterFlag(false);
				fragment.stashPrefs.clearAll();
				// totalWrites is the whole-block count, so 200 bytes gives 3 and fewer than 64
				// bytes gives 0, in which case ProgressUpdater changes nothing.
				fragment.getActivity().runOnUiThread(new ProgressUpdater(fragment, totalWrites, totalWrites));
				fragment.showMasterResetSuccess();

			}
			else
			{
				fragment.showTapCardDialog();
			}

		}
		else
		{
			CardResetFragment.showDeleteConfirmation(fragment, true);
		}

	}

}
