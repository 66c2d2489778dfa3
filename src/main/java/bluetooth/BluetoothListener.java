package bluetooth;

/**
 * Told to refresh when the main screen resumes.
 */
public interface BluetoothListener {
    void refresh();
}
