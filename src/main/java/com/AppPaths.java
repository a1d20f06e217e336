/*
 * Sets the shared directory to a folder under the user's home, creating it when absent.
 */
package com;

import java.io.File;

class AppPaths {

    static File directory;

    static void init() {
        directory = new File(System.getProperty("user.home"), ".program");
        if (!directory.isDirectory()) {
            directory.mkdirs();
        }
    }
}
