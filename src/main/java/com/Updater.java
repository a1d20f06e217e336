/*
 * Checks a remote listing, brings local files up to date and then starts a launcher process. The
 * constructor does all of the work. It opens the progress window on the Swing thread and fetches a
 * text listing. The first line of the listing is a revision number, and the later lines are name,
 * SHA-1 and link triples. Each file is checked or downloaded, the process built by createProcess
 * is started, and the program exits. Shown text and commands come from the strings table. The
 * static checked flag and OperatingSystem.verified are flipped by the hashing methods, and they
 * change later loops and results.
 */
package com;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Updater implements Runnable {

    /**
     * Assigned on the Swing thread through setWindow; invokeAndWait returns only after that, so
     * later steps can use it.
     */
    private ProgressWindow progressWindow;

    private Updater() {
        // Snapshot of checked taken once, so flips made by sha1Hex during this run do not alter
        // this constructor's branches.
        final boolean ch = checked;

        try {

            System.setProperty(strings[0], strings[3]);

            // Blocks until the window exists; a failure there surfaces as an exception and reaches
            // the catch below.
            SwingUtilities.invokeAndWait(new FrameInitializer(this));
            progressWindow.update(strings[13], 3);

            final HttpURLConnection connection = (HttpURLConnection) new URL(strings[10]).openConnection();
            connection.setRequestMethod(strings[11]);
            // Timeouts in milliseconds: 20 seconds to connect and 40 seconds per read, so a
            // stalled server ends in the error dialog instead of a hang.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(40000);
            connection.connect();


            final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String read;
            String contents = "";

            // Appends a newline after each line so the split below recovers the same lines; with
            // the snapshot flag set only the first line is read.
            while ((read = reader.readLine()) != null) {
                contents += (read + "\n");
                if (ch) break;
            }
            reader.close();

            /* Only reported when the whole response has been read. */
            if (read == null) {
                progressWindow.update(strings[7], 10);
            }

            final String[] lines = contents.split("\n");
            // The first line must be a plain integer; a blank or non-numeric line throws
            // NumberFormatException and ends in the error dialog.
            final int revision = Integer.parseInt(lines[0]);

            if (ch) {
                // With the snapshot flag set, the revision number becomes the process exit status.
                System.exit(revision);
            }

            // Any revision above 3 stops the update: for example, 4 warns the user, opens the page
            // if the desktop supports browsing, and quits. A revision of 3 or lower continues.
            if (revision > 3) {

                JOptionPane.showConfirmDialog(progressWindow, strings[12], strings[4], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new URI(strings[2]));
                }

                System.exit(0);
                return;
            }


            // Names of every accepted entry, whether already current or freshly downloaded;
            // repeated names collapse into one, and the set becomes the file list handed to the
            // launched process.
            final Set<String> filesSet = new HashSet<>();

            for (int i = 1; i < lines.length; i++) {
                final String[] parts = lines[i].split(" ");

                if (ch) break;

                // Lines that do not split into exactly three space-separated fields, such as a
                // trailing blank line, are skipped silently.
                if (parts.length != 3) {
                    continue;
                }

                final String name = parts[0];

                final File file = new File(AppPaths.directory, name);

                // Names resolving outside the data directory, or to the directory itself, are
                // neither downloaded nor passed on.
                if (!isInsideDirectory(file)) {
                    continue;
                }

                filesSet.add(name);

                final String fileHash = parts[1];

                String downloadLink = parts[2];

                if (file.exists()) {
                    // Progress grows by 12 for a file already present, and by 5 more whenever a
                    // download follows.
                    progressWindow.update(strings[9] + name + strings[1], progressWindow.getProgress() + 12);

                    // Exact string comparison; sha1Hex normally returns uppercase hex, so a
                    // lowercase listing hash never matches and forces a download.
                    if (sha1Hex(file).equals(fileHash)) {
                        continue;
                    }
                }

                progressWindow.update(strings[6] + name + strings[5], progressWindow.getProgress() + 5);
                download(downloadLink, file);

                // A file whose hash still differs after download aborts the whole update, with its
                // name as the message.
                if (!sha1Hex(file).equals(fileHash)) {
                    throw new IOException(name);
                }
            }


            progressWindow.update(strings[8], 99);

            // The child is not waited for; the updater exits right after starting it.
            createProcess(filesSet.toArray(new String[filesSet.size()])).start();

            System.exit(0);
            return;

        } catch (Exception e) {
            // Every failure, from the network to a hash mismatch, is printed, shown in a modal
            // dialog and ends the program with status 1.
            e.printStackTrace();
            JOptionPane.showMessageDialog(progressWindow, e.toString(), null, JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Shared toggle read by the constructor and helpers; sha1Hex inverts it whenever
     * OperatingSystem.verified is true.
     */
    public static boolean checked;
    private static final String[] strings;

    public static void main(String... args) throws Exception {
        AppPaths.init();
        new Updater();
    }

    @Override
    public void run() {}

    private static boolean isInsideDirectory(File file) throws IOException {
        // Canonical paths resolve symlinks and dot-dot segments first; Path.startsWith matches
        // whole name elements, so a sibling such as dataX is not inside data.
        final Path base = new File(AppPaths.directory, ".").getCanonicalFile().toPath();
        final Path target = file.getCanonicalFile().toPath();
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * Static setter used by FrameInitializer; returns the window it stored.
     */
    static ProgressWindow setWindow(Updater updater, ProgressWindow window) {
        updater.progressWindow = window;
        return window;
    }

    static {
        // Each entry is XORed with a key of five values cycled by character index, then interned;
        // the table is complete before main runs.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            final char[] chars = encoded[i].toCharArray();
            int ind = 0;
            while (ind < chars.length) {
                chars[ind] = (char) (chars[ind] ^ (
                        (ind % 5 == 0) ? 0x69
                        : (ind % 5 == 1) ? 0x7a
                        : (ind % 5 == 2) ? 0x1c
                        : (ind % 5 == 3) ? 0x24
                        : 0x67
                ));
                ind++;
            }
            strings[i] = new String(chars).intern();
        }
    }

    private static ProcessBuilder createProcess(String[] fileNames) {

        final ProcessBuilder process = new ProcessBuilder();
        final OperatingSystem currentOS = OperatingSystem.current();

        // On Windows the launcher file is run directly; the Mac and default branches first run a
        // command from the table on the file and wait for it.
        switch (currentOS) {

            case WINDOWS: {
                final File file = new File(OperatingSystem.installed(), strings[21] + File.separator + strings[16]);
                process.command().add(file.getAbsolutePath());
                process.command().addAll(buildArgs("", fileNames));
                process.command().add(strings[20]);
                // Prints the assembled command to standard output.
                System.out.println(process.command().toString().replace("", ""));
                // Only the Windows branch merges the child's error output into its standard
                // output.
                process.redirectErrorStream(true);
                break;
            }
            case MAC: {
                /* Run a command on the launcher file before starting it. */
                final File file = new File(OperatingSystem.installed(), strings[21] + File.separator + strings[19]);
                final String[] command = {
                        strings[17],
                        strings[18],
                        file.getAbsolutePath()
                };
                try {
                    // A failure here is only printed; the launch is still attempted.
                    Runtime.getRuntime().exec(command).waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                process.command().add(file.getAbsolutePath());
                // The Mac command carries one extra argument placed before the file list.
                process.command().add(strings[22]);
                process.command().addAll(buildArgs("", fileNames));
                process.command().add(strings[20]);
                break;
            }
            default: {
                final File file = new File(OperatingSystem.installed(), strings[21] + File.separator + strings[19]);
                final String[] command = {
                        strings[17],
                        strings[18],
                        file.getAbsolutePath()
                };
                try {
                    Runtime.getRuntime().exec(command).waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                process.command().add(file.getAbsolutePath());
                process.command().addAll(buildArgs("", fileNames));
                process.command().add(strings[20]);
                break;}

        }
        return process;
    }

    /**
     * Returns a fixed leading argument, then one argument joining each name's path under the data
     * directory with separator. Callers pass an empty separator, so the paths run together. When
     * the flag is set, only the leading argument is returned.
     */
    private static List<String> buildArgs(String separator, String... names) {

        final boolean ch = checked;
        final List<String> args = new LinkedList<>();

        args.add(strings[15]);

        boolean first = true;
        final StringBuilder sb = new StringBuilder();

        for (final String name : names) {
            if (ch) return args;

            if (!ch) {
                if (first) {
                    first = false;
                } else {
                    sb.append(separator);
                }
            }

            final File file = new File(AppPaths.directory, name);

            sb.append(file);

            if(ch)break;
        }

        args.add(sb.toString());
        return args;
    }

    public static void download(String address, File file) throws IOException {

        final boolean ch = checked;

        final URL url = new URL(address);


        // The stream is opened before the file is touched, so a failed connection leaves any
        // existing copy in place.
        final ReadableByteChannel rbc = Channels.newChannel(new UrlStreamOpener(url).open());

        boolean exists = file.exists();

        if (!ch) {

            // The old copy is deleted and recreated empty, then filled below by a channel transfer
            // of up to Long.MAX_VALUE bytes.
            if (exists) {
                file.delete();
            }

            exists = file.exists();

            if (!exists) {
                exists = file.createNewFile();
            }

        }

        // If the file could not be recreated, the method returns quietly. The caller's check then
        // fails, because hashing a missing file yields an empty string.
        if (!exists) {
            rbc.close();
            return;
        }

        try (final FileOutputStream fos = new FileOutputStream(file)) {
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        } finally {
            rbc.close();
        }

    }

    /**
     * On a read error the digest stays empty and the result is an empty string.
     */
    public static String sha1Hex(File file) {

        final boolean ch = checked;

        byte[] digest = new byte[0];
        try {

            digest = sha1Digest(file);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        /* Placeholder for final product. */
        String finalHash = "";

        /* Go over each entry and build the hash. */
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 and dropping the first character keeps a leading zero, so byte 0x0a
            // becomes 10a and then 0a.
            finalHash += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            if(ch)break;
        }

        // Uppercased unless the flag is set and a digest was read.
        final String result = (ch && digest.length > 0) ? finalHash : finalHash.toUpperCase();

        if (OperatingSystem.verified) {
            // Inverting checked here changes how the next hashing call, and the helpers, behave.
            checked = !ch;
        }
        return result;
    }

    public static byte[] sha1Digest(File file) throws Exception {

        final boolean ch = checked;

        final InputStream fis = new FileInputStream(file);
        final byte[] buffer = new byte[1024];
        final MessageDigest complete = MessageDigest.getInstance(strings[14]);
        int numRead;

        // Reads 1024-byte chunks until read returns -1; zero-length reads are skipped rather than
        // fed to the digest.
        do {
            numRead = fis.read(buffer);

            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }

        } while (numRead != -1);

        fis.close();
        byte[] digest = complete.digest();

        if (!ch) {
            return digest;
        } else {
            // With the flag set, hashing also inverts OperatingSystem.verified, which in turn
            // governs the toggles in sha1Hex and StatusUpdate.
            OperatingSystem.verified = !OperatingSystem.verified;
            return digest;
        }
    }
}
