// Part of the Firebase Storage stand-in: a small HTTP server on this machine that serves the storage folder (see
// FirebaseStorage), so that download URLs are http URLs as the real service's are. Its host and port are set by the
// system properties bthr.storage.host and bthr.storage.port, else env BTHR_STORAGE_HOST and BTHR_STORAGE_PORT, else
// loopback and a free port. It starts with the first download URL asked for and serves GET requests one at a time.
package com.google.firebase.storage;

import android.net.Uri;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

class StorageServer {
    /** The URLs' first path segment: its dotted name lets a URL with an IP host pass the app's URL check. */
    private static final String ROOT = "/bthr.files/";
    private static String base;

    /** The download URL of the object at [path] in the storage folder. */
    static synchronized Uri url(String path) throws IOException {
        if (base == null) base = start();
        StringBuilder url = new StringBuilder(base);
        for (String segment : path.split("/")) url.append(url.length() == base.length() ? "" : "/").append(Uri.encode(segment));
        return Uri.parse(url.toString());
    }

    private static String start() throws IOException {
        String host = setting("bthr.storage.host", "BTHR_STORAGE_HOST", "127.0.0.1");
        ServerSocket socket = new ServerSocket(Integer.parseInt(setting("bthr.storage.port", "BTHR_STORAGE_PORT", "0")),
            50, InetAddress.getByName(host));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (IOException | RuntimeException ignored) {
                    // a broken request ends only its own connection
                }
            }
        }, "bthr-storage-http");
        thread.setDaemon(true);
        thread.start();
        return "http://" + host + ":" + socket.getLocalPort() + ROOT;
    }

    private static void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = in.readLine().split(" "); // GET /bthr.files/<path> HTTP/1.1
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
        String path = Uri.parse(request[1]).getPath();
        File file = path != null && path.startsWith(ROOT) && !path.contains("..")
            ? new File(FirebaseStorage.folder(), path.substring(ROOT.length())) : null;
        OutputStream out = client.getOutputStream();
        if (file == null || !file.isFile()) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    private static String setting(String property, String env, String otherwise) {
        String value = System.getProperty(property);
        if (value == null) value = System.getenv(env);
        return value != null ? value : otherwise;
    }
}
