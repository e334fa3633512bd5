/*
 * Answers one request per connection from the app's assets over 127.0.0.1. start binds a
 * system-chosen port and runs acceptLoop on a daemon thread, which hands each accepted socket to
 * serve and closes it afterwards. serve reads only the request line, maps its path to an asset
 * name and writes a complete response with Content-Length and Connection: close; a missing asset
 * becomes a plain-text 404. stop closes the server socket, which ends the loop.
 */
package com.renrivia.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Serves the page (the app's assets) to the WebView over loopback HTTP. */
final class LocalServer {

    private final Context context;
    private ServerSocket socket;

    LocalServer(Context context) {
        this.context = context;
    }

    /** Binds a free port on 127.0.0.1 and returns it. */
    int start() throws IOException {
        socket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::acceptLoop, "locy-server");
        // A daemon thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
        return socket.getLocalPort();
    }

    /** The bound port, or -1 before start. */
    int port() {
        return socket == null ? -1 : socket.getLocalPort();
    }

    void stop() {
        try { if (socket != null) socket.close(); } catch (IOException ignored) { }
    }

    private void acceptLoop() {
        // After stop closes the socket, accept throws, the catch swallows the exception, and this
        // check ends the loop.
        while (!socket.isClosed()) {
            // Clients are served one at a time; try-with-resources closes each connection after
            // its response.
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException ignored) { }
        }
    }

    private void serve(Socket client) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the request bytes are read unchanged.
        BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = reader.readLine();
        String line;
        // Reads and discards the header lines up to the blank line that ends them.
        while ((line = reader.readLine()) != null && !line.isEmpty()) { }
        String[] parts = request == null ? new String[0] : request.split(" ");
        // For "GET /index.html?v=2 HTTP/1.1" this gives "index.html": the query or fragment is cut
        // and leading slashes are dropped, because asset names are relative. A missing request
        // line gives an empty path.
        String path = parts.length > 1 ? parts[1].replaceFirst("[?#].*", "").replaceFirst("^/+", "") : "";
        byte[] body;
        int status = 200;
        try (InputStream in = context.getAssets().open(path)) {
            body = in.readAllBytes();
        } catch (IOException e) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            // An empty path makes contentType answer text/plain for the error text.
            path = "";
        }
        String header = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + contentType(path) + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\nConnection: close\r\n\r\n";
        OutputStream out = client.getOutputStream();
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String contentType(String path) {
        String name = path.toLowerCase(Locale.US);
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "text/javascript; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".png")) return "image/png";
        // No known extension: an empty path means the 404 text, any other path is sent as opaque
        // bytes.
        return path.isEmpty() ? "text/plain; charset=utf-8" : "application/octet-stream";
    }
}
