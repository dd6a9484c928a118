// Stand-in for the feedback backend that receives the feedback uploads (multipart POST).
// A small local server on 127.0.0.1 that keeps every submission it is sent: the raw body is
// written to a folder, and the form fields and file parts are kept for reading back.
package com.ixtafen.feedback.server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalFeedbackServer {

    /** One received submission: its form fields and its files (name -> bytes). */
    public static final class Submission {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final File folder;
    private final List<Submission> received = Collections.synchronizedList(new ArrayList<>());

    /** Starts on a free local port; submissions are written to folder as submission-N.bin. */
    public LocalFeedbackServer(File folder) throws IOException {
        this.folder = folder;
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feedback", exchange -> {
            int status;
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = readAll(exchange.getRequestBody());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                try (OutputStream out = new FileOutputStream(new File(folder, "submission-" + received.size() + ".bin"))) {
                    out.write(body);
                }
                received.add(parse(body, type));
                status = 200;
            } else {
                status = 405;
            }
            byte[] reply = (status == 200 ? "{\"code\":0}" : "{\"code\":1}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feedback";
    }

    public File getFolder() {
        return folder;
    }

    public List<Submission> getReceived() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Splits a multipart/form-data body into its fields and files. */
    private static Submission parse(byte[] body, String contentType) {
        Submission submission = new Submission();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return submission;
        }
        byte[] delimiter = ("--" + contentType.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                submission.files.put(fileName, content);
            } else if (name != null) {
                submission.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return submission;
    }

    private static String attribute(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
