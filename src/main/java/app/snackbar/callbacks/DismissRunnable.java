/*
 * A Runnable that, each time it runs, calls d(3) on field a of the held f_2 instance.
 */
package app.snackbar.callbacks;

public class DismissRunnable implements Runnable {

    public final com.google.android.material.snackbar.f_2 manager;

    public DismissRunnable(com.google.android.material.snackbar.f_2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.a.d(3);// DISMISS_EVENT_MANUAL = 3;
    }
}
