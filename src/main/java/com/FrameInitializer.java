/*
 * Builds a progress window and attaches it to the given updater when run.
 */
package com;

class FrameInitializer implements Runnable {

    FrameInitializer(Updater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        Updater.setWindow(updater, new ProgressWindow());
    }
    final Updater updater;
}
