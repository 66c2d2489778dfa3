/*
 * Runnable that moves AppState.progressBar, and percentLabel when present, to show how much of
 * progressValue remains after MemoryLocationTask.chunkCount.
 */
package app.nfc;

public class PercentProgressUpdate implements Runnable {
    public final int progressValue;

    public PercentProgressUpdate(MemoryLocationTask memoryLocationTask, int progressValue) {
        this.progressValue = progressValue;
    }

    @Override
    public void run() {
        int percentValue;
        if (AppState.percentLabel != null) {
            // For example, progressValue 10 and chunkCount 4 give (10 - 4) * 100 / 10 = 60%, with
            // the bar at max minus 4; progressValue is the divisor and must be nonzero.
            percentValue = ((this.progressValue - MemoryLocationTask.chunkCount) * 100) / this.progressValue;
            // A remaining count of 2 is treated as complete: the bar is full and the label reads
            // 100%.
            if (MemoryLocationTask.chunkCount == 2) {
                AppState.progressBar.setProgress(AppState.progressBar.getMax());
                AppState.percentLabel.setText("100%");
            } else {
                AppState.progressBar.setProgress(AppState.progressBar.getMax() - MemoryLocationTask.chunkCount);
                AppState.percentLabel.setText(percentValue + "%");
            }
            AppState.progressBar.getMax();
        } else if (AppState.progressBar != null) {
            if (MemoryLocationTask.chunkCount == 2) {
                AppState.progressBar.setProgress(AppState.progressBar.getMax());
            } else {
                AppState.progressBar.setProgress(AppState.progressBar.getMax() - MemoryLocationTask.chunkCount);
            }
        }
        percentValue = MemoryLocationTask.chunkCount;
    }
}
