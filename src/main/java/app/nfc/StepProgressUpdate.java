/*
 * Runnable that works like PercentProgressUpdate but reads MemoryLocationTask.writeChunkCount and
 * treats a remaining count of 1 as complete.
 */
package app.nfc;

public class StepProgressUpdate implements Runnable {
    public final int progressValue;

    public StepProgressUpdate(MemoryLocationTask memoryLocationTask, int progressValue) {
        this.progressValue = progressValue;
    }

    @Override
    public void run() {
        int percentValue;
        if (AppState.percentLabel != null) {
            // For example, progressValue 8 and writeChunkCount 3 give 5 * 100 / 8 = 62 in integer
            // division, with the bar at max minus 3; progressValue must be nonzero.
            percentValue = ((this.progressValue - MemoryLocationTask.writeChunkCount) * 100) / this.progressValue;
            // A count of 1 counts as finished: the bar is full and the label reads 100%.
            if (MemoryLocationTask.writeChunkCount == 1) {
                AppState.progressBar.setProgress(AppState.progressBar.getMax());
                AppState.percentLabel.setText("100%");
            } else {
                AppState.progressBar.setProgress(AppState.progressBar.getMax() - MemoryLocationTask.writeChunkCount);
                AppState.percentLabel.setText(percentValue + "%");
            }
        } else if (AppState.progressBar != null) {
            if (MemoryLocationTask.writeChunkCount == 1) {
                AppState.progressBar.setProgress(AppState.progressBar.getMax());
            } else {
                AppState.progressBar.setProgress(AppState.progressBar.getMax() - MemoryLocationTask.writeChunkCount);
            }
        }
    }
}
