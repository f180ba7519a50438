/*
 * Config service stand-in (stubs/, tests and the start runner only): the host that Update fetches
 * the app's ad config and update message from. A plain static file server on 127.0.0.1 and a free
 * port: a GET answers with the file of the same path under stubs/device/config, or 404. Starting it
 * points Update at it through the system property sollara.serverHost.
 */
package com.brisavel.device;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigServer {
    static final File CONFIG_FOLDER = new File("stubs/device/config");

    /** Starts the server once per JVM; later calls find its address already set. */
    public static synchronized void start() {
        if (System.getProperty("sollara.serverHost") != null) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                File file = new File(CONFIG_FOLDER, exchange.getRequestURI().getPath().replaceFirst("^/+", ""));
                boolean found = file.isFile();
                byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            System.setProperty("sollara.serverHost", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
