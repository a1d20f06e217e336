/*
 * Runnable that pushes one message and one progress value into a progress window, then inverts the
 * shared busy flag, but only while OperatingSystem.verified is set.
 */
package com;

class StatusUpdate implements Runnable {

    StatusUpdate(ProgressWindow window, String message, int progress) {
        this.window = window;
        this.message = message;
        this.progress = progress;
    }

    @Override
    public void run() {
        boolean busy = ProgressWindow.busy;
        ProgressWindow.setMessage(window, message);
        ProgressWindow.setProgress(window, progress);
        if (OperatingSystem.verified) {
            ProgressWindow.busy = !busy;
        }
    }

    final ProgressWindow window;
    final String message;
    final int progress;
}
