/*
 * Stand-in for the game server, which is not rebuilt: an HTTP server on loopback that serves a
 * folder. A request is answered with the bytes of the file under the folder that one of its posted
 * names names (the splash logo posts store/version.txt), and with 404 when none does.
 */
package com.cybelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GameServerStandIn implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    /**
     * Starts serving folder on a free loopback port.
     */
    public GameServerStandIn(File folder) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = null;
        for (String pair : body.split("&")) {
            String name = URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8);
            File file = new File(folder, name).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)) {
                reply = Files.readAllBytes(file.toPath());
                break;
            }
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
        }
        exchange.close();
    }
}
