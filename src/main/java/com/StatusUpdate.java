package com;

class StatusUpdate implements Runnable {

    StatusUpdate(ProgressWindow frame, String message, int pcnt) {
        this.window = frame;
        this.message = message;
        this.progress = pcnt;
    }

    @Override
    public void run() {
        boolean checked = ProgressWindow.busy;
        ProgressWindow.setMessage(window, message);
        ProgressWindow.setProgress(window, progress);
        if (OperatingSystem.verified) {
            ProgressWindow.busy = !checked;
        }
    }

    final ProgressWindow window;
    final String message;
    final int progress;
}
