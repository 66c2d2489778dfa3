/*
 * Moves AppState.progressBar to its maximum minus total and sets the percent label to
 * index*100/count on each of total passes.
 */
package sharing;

import app.nfc.AppState;

public class ProgressUpdater2 implements Runnable {
    public final int total;
    public final int count;

    public ProgressUpdater2(SettingsFragment owner, int total, int count) {
        this.total = total;
        this.count = count;

    }

    @Override
    public void run() {
        for (int index = 0; total > index; index++) {
            // With total 4 and count 4, the label ends at "75%".
            int progress2 = (index * 100) / count;

            AppState.progressBar.setProgress(AppState.progressBar.getMax() - total);

            AppState.percentLabel.setText("" + progress2 + "%");
        }
    }
}
