/*
 * Starts, at most once per JVM, a local HTTP server on the port of AppConfig.appsUrl. The server
 * answers every path with the file at that path under stubs/apps-list, relative to the working
 * directory, or with 404 and no body. If the port is already bound, start returns quietly and
 * leaves server null, so a later call tries again.
 */
package com.bramerel.clubphoto.wlidanimalphotoeditor;

import com.bramerel.clubphoto.playApps.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * Serves stubs/apps-list, the replacement for the linked-apps server, on this machine at the port
 * of AppConfig.appsUrl's default.
 */
public final class AppsServer {
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", new URL(AppConfig.appsUrl).getPort()), 0);
        } catch (BindException servedAlready) {
            return;
        }
        server.createContext("/", exchange -> {
            File file = new File("stubs/apps-list" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }
}
