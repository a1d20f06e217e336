/*
 * Shows a small frame with a message line above a progress bar that runs from 0 to 100. update()
 * may be called from any thread: it records the value for getProgress() and passes the message and
 * value to a StatusUpdate that runs later on the Swing event thread.
 */
package com;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class ProgressWindow extends JFrame {

    ProgressWindow() {
        messageLabel = new JLabel(" ");
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        getRootPane().setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(messageLabel, BorderLayout.NORTH);
        add(progressBar, BorderLayout.SOUTH);
        setSize(400, 100);
        // A null argument centres the frame on the screen.
        setLocationRelativeTo(null);
        setVisible(true);
    }

    void update(String message, int progress) {
        // The value is stored before the queued task runs, so getProgress() returns the new value
        // at once, even while the bar still shows the old one.
        this.progress = progress;
        SwingUtilities.invokeLater(new StatusUpdate(this, message, progress));
    }

    int getProgress() {
        return progress;
    }

    static void setMessage(ProgressWindow window, String message) {
        window.messageLabel.setText(message);
    }

    static void setProgress(ProgressWindow window, int progress) {
        window.progressBar.setValue(progress);
    }

    static boolean busy;

    final JLabel messageLabel;
    final JProgressBar progressBar;
    /**
     * Volatile because update() may write it on a worker thread while another thread reads it.
     */
    private volatile int progress;
}
