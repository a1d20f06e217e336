/*
 * Tests Updater.download against a local HTTP server that serves fixed bytes at /client.jar. A
 * successful download overwrites an existing file's contents. A request for a path the server does
 * not serve must throw IOException and leave the file's old bytes untouched. Each test gets a
 * fresh server and temporary folder.
 */
package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class UpdaterTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final byte[] served = "served bytes".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL;
        // binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/client.jar", exchange -> {
            // Declaring the exact length sends a fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(200, served.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(served);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadReplacesAnExistingFileWithTheServedBytes() throws Exception {
        final File file = folder.newFile("client.jar");
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        Updater.download(base + "/client.jar", file);

        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadOfAMissingAddressFailsAndLeavesTheFileAsItWas() throws Exception {
        final File file = folder.newFile("client.jar");
        final byte[] old = "old".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), old);

        try {
            // No context matches /missing.jar, so the server answers 404, and the test expects
            // download to throw.
            Updater.download(base + "/missing.jar", file);
            fail();
        } catch (IOException expected) {
        }

        assertArrayEquals(old, Files.readAllBytes(file.toPath()));
    }
}
