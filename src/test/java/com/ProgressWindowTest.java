/*
 * Checks that update() called off the Swing thread records progress at once and that the window
 * shows the message and value after queued events run.
 */
package com;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class ProgressWindowTest {

    @Test
    public void updateFromAnotherThreadIsShownOnTheSwingThread() throws Exception {
        final ProgressWindow[] made = new ProgressWindow[1];
        SwingUtilities.invokeAndWait(() -> made[0] = new ProgressWindow());
        final ProgressWindow window = made[0];

        window.update("Checking files", 40);
        assertEquals(40, window.getProgress());

        // This task queues behind the StatusUpdate posted by update(), so the label and bar are
        // already set when these checks run.
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Checking files", window.messageLabel.getText());
            assertEquals(40, window.progressBar.getValue());
            window.dispose();
        });
    }
}
