/*
 * Sets the shared progress bar and label in one pass, each step computing i * 100 / total.
 */
package sharing;

import app.nfc.AppState;

public class ProgressUpdater implements Runnable {

	public final int total;
	public final int steps;

	public ProgressUpdater(CardResetFragment cardResetFragment, int steps, int total)
	{
		this.steps = steps;
		this.total = total;
	}

	@Override
	public void run() {
		int i = 0;
		while (steps > i)
		{
			final int progress = i * 100 / this.total;

			// With total 4 the values are 0, 25, 50, 75; with total 100, step 99 gives 99 and
			// shows as 100.
			if (progress != 99)
			{
				AppState.progressBar.setProgress(progress);
				AppState.percentLabel.setText(progress + "%");
			}
			else
			{
				AppState.progressBar.setProgress(100);
				AppState.percentLabel.setText("100%");
			}
			i++;
		}
	}

}
