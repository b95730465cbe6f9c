/*
 * Starts the sample server on a free loopback port over a temporary document root and talks to it
 * through raw HTTP exchanges, covering the form test page, uploads, static files, the root
 * redirect, session cookies and the Digest login flow. The session handler is made here and passed
 * to the server, so tests can read, expire and destroy the same sessions the server uses. Each
 * test calls start once, and the After method shuts that server down.
 */
package com.privodex.swas.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privodex.swas.HttpExchange;
import com.privodex.swas.handlers.DefaultSessionHandler;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.nio.bootstrap.HttpServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private DefaultSessionHandler sessions = new DefaultSessionHandler(0, null);

    /**
     * Lays out a.txt, an extension-less README, sub/b.txt and an empty sub/deeper inside root, and
     * secret.txt one level above it for the traversal check; port 0 lets the system choose, and
     * the real port is read back from the endpoint.
     */
    private int start(String... accounts) throws Exception {
        File root = folder.newFolder("root");
        Files.write(new File(root, "a.txt").toPath(), "hello".getBytes());
        Files.write(new File(root, "README").toPath(), "readme".getBytes());
        new File(root, "sub/deeper").mkdirs();
        Files.write(new File(root, "sub/b.txt").toPath(), "b".getBytes());
        Files.write(new File(folder.getRoot(), "secret.txt").toPath(), "secret".getBytes());
        server = TestServer.start(0, root.getPath(), sessions, accounts);
        return ((InetSocketAddress) server.getEndpoint().getAddress()).getPort();
    }

    @After
    public void stop() {
        server.shutdown(1, TimeUnit.SECONDS);
    }

    @Test
    public void testPageListsEscapedQueryParameters() throws Exception {
        // %3Cx%3E decodes to <x>, which must come back escaped, and %E2%82%AC is the UTF-8
        // encoding of the euro sign.
        HttpExchange r = HttpExchange.get(start(), "/test.html?a=1&b=%3Cx%3E&c=%E2%82%AC", "");
        assertEquals(200, r.status);
        assertEquals("text/html; charset=UTF-8", r.header("Content-Type"));
        assertTrue(r.text().contains("<b>c</b>: &nbsp;&nbsp;<i>\u20ac</i>"));
        assertTrue(r.text().contains("form test page"));
        assertTrue(r.text().contains("<b>a</b>: &nbsp;&nbsp;<i>1</i>"));
        assertTrue(r.text().contains("<b>b</b>: &nbsp;&nbsp;<i>&lt;x&gt;</i>"));
    }

    @Test
    public void formPostsUrlencodedAndPlainText() throws Exception {
        int port = start();
        // Form decoding turns + into a space and %26 into &, which the page then escapes as &amp;.
        HttpExchange r = HttpExchange.send(port, "POST", "/test.html", "Content-Type: application/x-www-form-urlencoded\r\n",
                "name=a+b%26c&n=2".getBytes());
        assertTrue(r.text().contains("<b>name</b>: &nbsp;&nbsp;<i>a b&amp;c</i>"));
        assertTrue(r.text().contains("<b>n</b>: &nbsp;&nbsp;<i>2</i>"));
        // Plain text bodies are read one line per field and split at the first = only, so q keeps
        // the value a=b.
        r = HttpExchange.send(port, "POST", "/test.html", "Content-Type: text/plain\r\n", "p=1\r\nq=a=b".getBytes());
        assertTrue(r.text().contains("<b>p</b>: &nbsp;&nbsp;<i>1</i>"));
        assertTrue(r.text().contains("<b>q</b>: &nbsp;&nbsp;<i>a=b</i>"));
        // A charset parameter after the form media type must not stop the body from being parsed.
        r = HttpExchange.send(port, "POST", "/test.html", "Content-Type: application/x-www-form-urlencoded; charset=UTF-8\r\n",
                "n=3".getBytes());
        assertTrue(r.text().contains("<b>n</b>: &nbsp;&nbsp;<i>3</i>"));
    }

    @Test
    public void uploadSavesTheExactBytesInTheWorkingDirectory() throws Exception {
        int port = start();
        byte[] content = new byte[600];
        for (int i = 0; i < content.length; i++) {
            // Every byte value from 0 to 255 appears, so any text decoding of the upload would
            // change the saved file.
            content[i] = (byte) i;
        }
        // Eleven bytes at offset 300 mimic a CRLF, a dash pair and a blank line, and the last byte
        // is a dash, so a parser that stops at a partial boundary match would cut the file short.
        System.arraycopy("-\r\n--Co\r\n\r\n".getBytes(), 0, content, 300, 11);
        content[content.length - 1] = '-';
        String boundary = "------------------------4b3c2a1f";
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"x.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes();
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes();
        byte[] body = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(content, 0, body, head.length, content.length);
        System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
        // Snapshot of the working directory, so the new upl- file can be told apart from older
        // ones.
        Set<String> before = new HashSet<String>(Arrays.asList(new File(".").list()));
        HttpExchange r = HttpExchange.send(port, "POST", "/test.html",
                "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n", body);
        assertEquals(200, r.status);
        File saved = null;
        for (File f : new File(".").listFiles()) {
            if (f.getName().startsWith("upl-") && !before.contains(f.getName())) {
                saved = f;
            }
        }
        try {
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        } finally {
            saved.delete();
        }
    }

    @Test
    public void staticFilesFromTheDocumentRoot() throws Exception {
        int port = start();
        HttpExchange r = HttpExchange.get(port, "/a.txt", "");
        assertEquals(200, r.status);
        // The type follows the extension: .txt gives text/plain, while README, having none, falls
        // back to octet-stream.
        assertEquals("text/plain", r.header("Content-Type"));
        assertEquals("hello", r.text());
        // The query string is ignored when the path is mapped to a file.
        assertEquals("hello", HttpExchange.get(port, "/a.txt?v=1", "").text());
        r = HttpExchange.get(port, "/README", "");
        assertEquals(200, r.status);
        assertEquals("application/octet-stream", r.header("Content-Type"));
        assertEquals(404, HttpExchange.get(port, "/missing.txt", "").status);
        // A path climbing above the document root to secret.txt is refused with 403, not served.
        assertEquals(403, HttpExchange.get(port, "/../secret.txt", "").status);
        String listing = HttpExchange.get(port, "/sub", "").text();
        // Listing links are absolute paths, and subdirectories are marked [DIR].
        assertTrue(listing.contains("<a href=\"/sub/b.txt\">b.txt</a>"));
        assertTrue(listing.contains("<a href=\"/sub/deeper\">[DIR] deeper</a>"));
        // An unsupported method becomes a 500 whose body holds the exception text and stack trace.
        r = HttpExchange.send(port, "PUT", "/a.txt", "", "x".getBytes());
        assertEquals(500, r.status);
        assertTrue(r.text().contains("org.apache.http.MethodNotSupportedException: PUT method not supported"));
        assertTrue(r.text().contains("\tat com.privodex.swas.handlers.FileResourceHandler.handleInternal"));
    }

    @Test
    public void rootRedirectsToTheTestPage() throws Exception {
        HttpExchange r = HttpExchange.get(start(), "/", "");
        // The redirect handler answers 302, unlike the 301 that a RedirectException gives.
        assertEquals(302, r.status);
        assertEquals("/test.html", r.header("Location"));
    }

    @Test
    public void sessionCookieIsKeptAndAnExpiredSessionReplaced() throws Exception {
        int port = start();
        HttpExchange first = HttpExchange.get(port, "/test.html", "");
        // A first request without a cookie gets a session id of 40 hex digits; sending it back
        // brings no new Set-Cookie.
        assertTrue(first.header("Set-Cookie").matches("swassesid=[0-9a-f]{40}"));
        assertNull(HttpExchange.get(port, "/test.html", first.cookie()).header("Set-Cookie"));
        // substring(10) drops the ten characters of swassesid=, leaving the bare id.
        String id = first.header("Set-Cookie").substring(10);
        // Moving the expiry one millisecond into the past makes the next request replace the
        // session and drop the old id from the handler.
        sessions.getSession(id).setSessionExpires(new Date(System.currentTimeMillis() - 1));
        HttpExchange again = HttpExchange.get(port, "/test.html", first.cookie());
        assertNotEquals(first.header("Set-Cookie"), again.header("Set-Cookie"));
        assertTrue(again.header("Set-Cookie").matches("swassesid=[0-9a-f]{40}"));
        assertNull(sessions.getSession(id));
    }

    @Test
    public void sessionHandlerListsAndDestroysSessions() throws Exception {
        int port = start();
        // Two requests without a cookie create two separate sessions.
        String one = HttpExchange.get(port, "/a.txt", "").header("Set-Cookie").substring(10);
        String two = HttpExchange.get(port, "/a.txt", "").header("Set-Cookie").substring(10);
        assertEquals(2, sessions.allSessions().size());
        sessions.getSession(one).setSessionParam("cart", "3 items");
        assertEquals("3 items", sessions.getSession(one).getSessionParam("cart"));
        // An expired session leaves activeSessions but stays in allSessions until it is destroyed.
        sessions.getSession(two).setSessionExpires(new Date(System.currentTimeMillis() - 1));
        assertEquals(1, sessions.activeSessions().size());
        assertEquals(one, sessions.activeSessions().get(0).getSessionid());
        assertEquals(2, sessions.allSessions().size());
        sessions.destroySession(sessions.getSession(one));
        assertNull(sessions.getSession(one));
        assertEquals(0, sessions.activeSessions().size());
    }

    @Test
    public void digestLoginThenTheSessionLetsRequestsIn() throws Exception {
        int port = start("alice:secret");
        HttpExchange challenge = HttpExchange.get(port, "/test.html?a=1", "");
        assertEquals(401, challenge.status);
        // The challenge offers realm swas and qop auth, with nonce and opaque as hex strings.
        assertTrue(challenge.header("WWW-Authenticate").matches("Digest realm=\"swas\", qop=\"auth\", nonce=\"[0-9a-f]+\", opaque=\"[0-9a-f]+\""));
        // The 401 already sets a session cookie; answering the challenge together with it logs
        // that session in, after which the cookie alone passes and a request without it is
        // challenged again.
        String cookie = challenge.cookie();
        HttpExchange r = HttpExchange.get(port, "/test.html?a=1",
                cookie + challenge.authorization("alice", "secret", "/test.html?a=1", "00000001", false));
        assertEquals(200, r.status);
        assertTrue(r.text().contains("<b>a</b>: &nbsp;&nbsp;<i>1</i>"));
        assertEquals(200, HttpExchange.get(port, "/a.txt", cookie).status);
        assertEquals(401, HttpExchange.get(port, "/a.txt", "").status);
    }

    @Test
    public void digestHeaderWithNcLastIsAccepted() throws Exception {
        int port = start("alice:secret");
        HttpExchange challenge = HttpExchange.get(port, "/a.txt", "");
        // No cookie is sent here; the Digest header alone, with nc after the other fields, is
        // enough.
        HttpExchange r = HttpExchange.get(port, "/a.txt", challenge.authorization("alice", "secret", "/a.txt", "00000001", true));
        assertEquals(200, r.status);
    }

    @Test
    public void digestRefusesWrongPasswordsUnknownUsersAndLocksAfterThree() throws Exception {
        int port = start("alice:secret", "bob:pw");
        HttpExchange challenge = HttpExchange.get(port, "/a.txt", "");
        // An unknown user is refused with 401.
        assertEquals(401, HttpExchange.get(port, "/a.txt", challenge.authorization("carol", "secret", "/a.txt", "00000001", false)).status);
        for (int i = 1; i <= 3; i++) {
            challenge = HttpExchange.get(port, "/a.txt", "");
            HttpExchange r = HttpExchange.get(port, "/a.txt", challenge.authorization("alice", "wrong", "/a.txt", "00000001", false));
            assertEquals(401, r.status);
            // A wrong password is answered with the same opaque, so the client may retry the same
            // challenge.
            assertEquals(challenge.challenge("opaque"), r.challenge("opaque"));
        }
        // After three wrong passwords alice is locked, and even the right one now gets 403.
        for (int i = 0; i < 2; i++) {
            challenge = HttpExchange.get(port, "/a.txt", "");
            assertEquals(403, HttpExchange.get(port, "/a.txt", challenge.authorization("alice", "secret", "/a.txt", "00000001", false)).status);
        }
        // a good login in between clears the wrong ones
        for (String password : new String[] {"x", "x", "pw", "x", "x", "pw"}) {
            challenge = HttpExchange.get(port, "/a.txt", "");
            HttpExchange r = HttpExchange.get(port, "/a.txt", challenge.authorization("bob", password, "/a.txt", "00000001", false));
            // At most two failures come in a row, so every pw login succeeds.
            assertEquals(password.equals("pw") ? 200 : 401, r.status);
        }
    }

    @Test
    public void digestRefusesAReplayedNonceCount() throws Exception {
        int port = start("alice:secret");
        HttpExchange challenge = HttpExchange.get(port, "/a.txt", "");
        // A count of 2 is accepted; the same header again and then a lower count of 1 are refused,
        // while the higher count 0000000a, ten in hex, is accepted.
        String answer = challenge.authorization("alice", "secret", "/a.txt", "00000002", false);
        assertEquals(200, HttpExchange.get(port, "/a.txt", answer).status);
        assertEquals(401, HttpExchange.get(port, "/a.txt", answer).status);
        assertEquals(401, HttpExchange.get(port, "/a.txt", challenge.authorization("alice", "secret", "/a.txt", "00000001", false)).status);
        assertEquals(200, HttpExchange.get(port, "/a.txt", challenge.authorization("alice", "secret", "/a.txt", "0000000a", false)).status);
    }

    @Test
    public void digestChallengeGoesStaleAfterThreeFailedAnswers() throws Exception {
        int port = start("alice:secret");
        HttpExchange challenge = HttpExchange.get(port, "/a.txt", "");
        // Three failed answers by an unknown user use up this one challenge.
        for (int i = 0; i < 3; i++) {
            assertEquals(401, HttpExchange.get(port, "/a.txt", challenge.authorization("nobody", "x", "/a.txt", "00000001", false)).status);
        }
        HttpExchange r = HttpExchange.get(port, "/a.txt", challenge.authorization("alice", "secret", "/a.txt", "00000001", false));
        assertEquals(401, r.status);
        // Even a correct answer to the used-up challenge fails, and that 401 carries a fresh
        // opaque which the next answer can use.
        assertNotEquals(challenge.challenge("opaque"), r.challenge("opaque"));
        assertEquals(200, HttpExchange.get(port, "/a.txt", r.authorization("alice", "secret", "/a.txt", "00000001", false)).status);
    }
}
