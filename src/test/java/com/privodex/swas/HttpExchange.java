/*
 * Test client that writes one HTTP/1.1 request over a plain socket, reads until the server closes
 * the connection, and splits the raw reply into status, header text and body bytes. The header and
 * challenge helpers search the stored header text, and authorization uses the challenge fields of
 * a 401 reply to build the Digest answer for the next request.
 */
package com.privodex.swas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One raw HTTP/1.1 exchange with a server on 127.0.0.1, and the client side of a Digest login.
 */
public class HttpExchange {
    public final int status;
    public final String head;
    public final byte[] body;

    private HttpExchange(byte[] all) {
        // ISO-8859-1 maps each byte to exactly one char, so character offsets found in text are
        // also byte offsets into all.
        String text = new String(all, StandardCharsets.ISO_8859_1);
        int split = text.indexOf("\r\n\r\n");
        head = text.substring(0, split);
        body = Arrays.copyOfRange(all, split + 4, all.length);
        // Characters 9 to 11 of a status line such as "HTTP/1.1 200 OK" are the three-digit code.
        status = Integer.parseInt(head.substring(9, 12));
    }

    /** headers: whole lines, each ending in CRLF; body may be null */
    public static HttpExchange send(int port, String method, String path, String headers, byte[] body) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server end the stream after its reply, and that end is
            // what stops the read loop below.
            out.write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n" + headers
                    + (body != null ? "Content-Length: " + body.length + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                all.write(buffer, 0, n);
            }
            return new HttpExchange(all.toByteArray());
        }
    }

    public static HttpExchange get(int port, String path, String headers) throws Exception {
        return send(port, "GET", path, headers, null);
    }

    /** the first value of a header, or null */
    public String header(String name) {
        // The name goes into the regex unescaped; matching ignores case and anchors at each line
        // start.
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*)$").matcher(head);
        return m.find() ? m.group(1).trim() : null;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** swassesid=... from Set-Cookie, as a Cookie header line, or null */
    public String cookie() {
        String set = header("Set-Cookie");
        return set == null ? null : "Cookie: " + set + "\r\n";
    }

    public String challenge(String field) {
        // Assumes the response carries a WWW-Authenticate header, and finds only quoted values.
        Matcher m = Pattern.compile(field + "=\"([^\"]*)\"").matcher(header("WWW-Authenticate"));
        return m.find() ? m.group(1) : null;
    }

    /** An Authorization header line answering this response's challenge, cnonce in base64 as curl sends it */
    public String authorization(String user, String password, String uri, String nc, boolean ncLast) throws Exception {
        String cnonce = "MTIzNDU2Nzg5MA+/=";
        String ha1 = md5(user + ":" + challenge("realm") + ":" + password);
        // Digest with qop=auth: HA1 = MD5(user:realm:password), then MD5 of HA1, nonce, nc,
        // cnonce, auth and MD5(GET:uri), joined by colons.
        String response = md5(ha1 + ":" + challenge("nonce") + ":" + nc + ":" + cnonce + ":auth:" + md5("GET:" + uri));
        // ncLast moves nc from the middle to the end of the field list, to check that the server
        // does not rely on field order.
        String fields = "username=\"" + user + "\", realm=\"" + challenge("realm") + "\", nonce=\"" + challenge("nonce")
                + "\", uri=\"" + uri + "\", cnonce=\"" + cnonce + "\"" + (ncLast ? "" : ", nc=" + nc) + ", qop=auth, response=\""
                + response + "\", opaque=\"" + challenge("opaque") + "\"" + (ncLast ? ", nc=" + nc : "");
        return "Authorization: Digest " + fields + "\r\n";
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the number positive and %032x puts back leading zero digits, giving the
        // usual 32 hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
