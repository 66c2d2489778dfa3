/*
 * Runnable that refreshes the storage panel. It converts the fragment's used byte count and the
 * static totalDataSize into percentages with integer arithmetic, and shows their sum as text and
 * as the bar's secondary progress, with the stash share as primary progress. It also shows or
 * hides the failed count and tints the secondary bar by the sum. All three results go into static
 * SettingsFragment fields, so readers see the values from the last run.
 */
package sharing;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import util.DebugLog;

import com.gallevik.stashpass.R;

public class StorageProgressUpdater implements Runnable {
    public final SettingsFragment fragment;
    public final View view;

    public StorageProgressUpdater(SettingsFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @SuppressLint({"ResourceAsColor"})
    @Override
    public void run() {
        // Worked steps: with usedBytes 6400, 6400/64 is 100, 500-100 is 400, 400*100/500 is 80 and
        // 100-80 is 20. Division truncates, so 6463 bytes also gives 20.
        SettingsFragment.stashPercent = 500 - (fragment.usedBytes / 64);
        SettingsFragment.stashPercent = (SettingsFragment.stashPercent * 100) / 500;
        SettingsFragment.stashPercent = 100 - SettingsFragment.stashPercent;
        // Same formula for totalDataSize; for example, 32000 gives exactly 100. Because the sum
        // below adds both shares, the total can pass 100.
        SettingsFragment.importPercent = 500 - (SettingsFragment.totalDataSize / 64);
        SettingsFragment.importPercent = (SettingsFragment.importPercent * 100) / 500;
        SettingsFragment.importPercent = 100 - SettingsFragment.importPercent;
        SettingsFragment.totalDataPercent = SettingsFragment.stashPercent + SettingsFragment.importPercent;
        ProgressBar plain_text_progressBar = view.findViewById(R.id.plain_text_progressBar);
        TextView storage_val = view.findViewById(R.id.storage_val);
        TextView failed_txt = view.findViewById(R.id.faild_txt);
        storage_val.setText(DebugLog.startMessage("Stash storage: ").append(SettingsFragment.totalDataPercent).append("%").toString());
        plain_text_progressBar.setProgress(SettingsFragment.stashPercent);
        plain_text_progressBar.setSecondaryProgress(SettingsFragment.totalDataPercent.intValue());
        // A zero count hides the failed line with GONE, so it takes no layout space.
        if (SettingsFragment.invalidCount.intValue() > 0) {
            failed_txt.setVisibility(View.VISIBLE);
            failed_txt.setText("Failed: " + SettingsFragment.invalidCount);
        } else {
            failed_txt.setVisibility(View.GONE);
        }
        // Exactly 100 stays green; only a sum above 100 turns the secondary bar red.
        ColorStateList colorStateList = SettingsFragment.totalDataPercent.intValue() > 100 ? ColorStateList.valueOf(fragment.getResources().getColor(R.color.red)) :
                ColorStateList.valueOf(fragment.getResources().getColor(R.color.green));
        plain_text_progressBar.setSecondaryProgressTintList(colorStateList);
    }
}
