/*
 * Classifies the running platform from the os.name property and locates the Java home; current()
 * rereads the property on every call.
 */
package com;

import java.io.File;

enum OperatingSystem {
    WINDOWS, MAC, OTHER;

    static boolean verified;

    static OperatingSystem current() {
        // Lowercasing makes the prefix checks case-insensitive, so "Windows 10" gives WINDOWS and
        // "Mac OS X" gives MAC.
        final String name = System.getProperty("os.name").toLowerCase();
        if (name.startsWith("windows")) {
            return WINDOWS;
        }
        if (name.startsWith("mac")) {
            return MAC;
        }
        return OTHER;
    }

    /* The Java installation that runs the updater. */
    static File installed() {
        return new File(System.getProperty("java.home"));
    }
}
