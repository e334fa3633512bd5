/*
 * Keeps one HTTPS server per process, keyed from the keystore named by the locy.hub.keystore
 * property; later start calls only swap the folder. A missing file gives 404, and an open-ended
 * range at or past the end gives 416. Any other Range header is answered from byte 0, still as
 * 206.
 */
package com.renrivia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Hugging Face hub, which this machine cannot reach: an HTTPS file server on
 * 127.0.0.1:443 that answers /REPO/resolve/main/PATH with the file FOLDER/REPO/PATH, honouring
 * "Range: bytes=N-". The build points huggingface.co at 127.0.0.1 (jdk.net.hosts.file) and trusts
 * the certificate that keytool made for it (javax.net.ssl.trustStore).
 */
public final class HubServer {

    private static HttpsServer server;
    private static volatile File folder;

    private HubServer() { }

    /** Serves FOLDER from now on; the server itself starts once per process. */
    public static synchronized void start(File root) throws Exception {
        folder = root;
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("locy.hub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", HubServer::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/resolve/main/");
        File file = at < 0 ? null : new File(folder, path.substring(1, at) + "/" + path.substring(at + 14));
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long from = range != null && range.matches("bytes=\\d+-") ? Long.parseLong(range.substring(6, range.length() - 1)) : 0;
        if (range != null && from >= length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }
}
