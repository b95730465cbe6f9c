/*
 * Serves a test worker through a SWASHandler on a loopback server and checks how each kind of
 * worker outcome turns into an HTTP answer: exceptions into status codes, and strings, files, file
 * entities and binary objects into bodies and headers. The worker reads the static result and type
 * fields, so each test sets them before a request, and the After method resets them along with
 * shutting the server down. A last test adds Digest login with a permission check.
 */
package com.privodex.swas.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privodex.swas.HttpExchange;
import com.privodex.swas.auth.AuthenticationSchema;
import com.privodex.swas.auth.impl.AuthDigestAuthenticationSchema;
import com.privodex.swas.auth.impl.AuthenticationUserDefImpl;
import com.privodex.swas.auth.impl.AuthenticationUserSourceTrivialImplementation;
import com.privodex.swas.data.SWASBinarizable;
import com.privodex.swas.exceptions.RedirectException;
import com.privodex.swas.exceptions.ResourceAccessNotGranted;
import com.privodex.swas.exceptions.ResourceNotHandledException;
import com.privodex.swas.exceptions.ServerInternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.ContentType;
import org.apache.http.impl.nio.bootstrap.HttpServer;
import org.apache.http.impl.nio.bootstrap.ServerBootstrap;
import org.apache.http.nio.entity.NFileEntity;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A worker as an application would write one, served by a SWASHandler.
 */
public class SWASHandlerTest {

    /** what the worker returns, or throws when it is an exception */
    static Object result;
    /** the content type the worker sets, when not null */
    static ContentType type;

    public static class Worker extends SWASWorker {
        @Override
        protected Object requestProcess() throws Exception {
            if (result instanceof Exception) {
                throw (Exception) result;
            }
            if (type != null) {
                setResponseContentType(type);
            }
            return result;
        }

        @Override
        public String getContentEncoding() {
            return null;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private DefaultSessionHandler sessions = new DefaultSessionHandler(0, null);

    /**
     * No listener port is set, so the port is read back from the bound endpoint; the handler gets
     * Worker::new as its worker source and null where TestServer passes a FileResourceHandler.
     */
    private int serve(AuthenticationSchema auth) throws Exception {
        server = ServerBootstrap.bootstrap().setLocalAddress(InetAddress.getLoopbackAddress())
                .registerHandler("*", new SWASHandler(sessions, Worker::new, null, auth))
                .create();
        server.start();
        server.getEndpoint().waitFor();
        return ((InetSocketAddress) server.getEndpoint().getAddress()).getPort();
    }

    @After
    public void stop() {
        server.shutdown(1, TimeUnit.SECONDS);
        // result and type are static, so they are cleared here to keep one test's values from
        // reaching the next.
        result = null;
        type = null;
    }

    @Test
    public void workerExceptionsBecomeErrorAnswersWithoutTheCookie() throws Exception {
        int port = serve(null);
        // ResourceAccessNotGranted gives 403 with its message as the body, and no session cookie
        // is set on such an error answer.
        result = new ResourceAccessNotGranted("not yours");
        HttpExchange r = HttpExchange.get(port, "/x", "");
        assertEquals(403, r.status);
        assertEquals("not yours", r.text());
        assertNull(r.header("Set-Cookie"));
        result = new ServerInternalErrorException("broken");
        r = HttpExchange.get(port, "/x", "");
        assertEquals(500, r.status);
        assertEquals("broken", r.text());
        // RedirectException gives 301 with its location in the Location header.
        result = new RedirectException("/elsewhere");
        r = HttpExchange.get(port, "/x", "");
        assertEquals(301, r.status);
        assertEquals("/elsewhere", r.header("Location"));
        result = new ResourceNotHandledException("no");
        // ResourceNotHandledException gives 404 with the request URI, query included, as the body;
        // the next check shows that URI is HTML-escaped.
        r = HttpExchange.get(port, "/nothing?q=1", "");
        assertEquals(404, r.status);
        assertEquals("/nothing?q=1", r.text());
        assertEquals("/&lt;b&gt;", HttpExchange.get(port, "/<b>", "").text());
        // Any other exception gives 500 with the class name and message joined by " - ".
        result = new IllegalStateException("odd");
        r = HttpExchange.get(port, "/x", "");
        assertEquals(500, r.status);
        assertEquals("java.lang.IllegalStateException - odd", r.text());
        assertNull(r.header("Set-Cookie"));
    }

    @Test
    public void workerResultsBecomeBodies() throws Exception {
        int port = serve(null);
        // A string is sent as UTF-8 HTML by default, and a successful answer sets the session
        // cookie.
        result = "<p>hi</p>";
        HttpExchange r = HttpExchange.get(port, "/x", "");
        assertEquals("text/html; charset=UTF-8", r.header("Content-Type"));
        assertEquals("<p>hi</p>", r.text());
        assertTrue(r.header("Set-Cookie").startsWith("swassesid="));
        // A type set by the worker overrides the default; it is reset to null before the file
        // cases so they get their own types.
        type = ContentType.create("text/plain", "UTF-8");
        assertEquals("text/plain; charset=UTF-8", HttpExchange.get(port, "/x", "").header("Content-Type"));
        type = null;

        File file = folder.newFile("data.csv");
        Files.write(file.toPath(), "1,2".getBytes());
        // A plain File is sent as an attachment named after the file; a name without an extension
        // gets octet-stream.
        result = file;
        r = HttpExchange.get(port, "/x", "");
        assertEquals("attachment; filename=data.csv", r.header("Content-Disposition"));
        assertEquals("1,2", r.text());
        result = folder.newFile("notype");
        assertEquals("application/octet-stream", HttpExchange.get(port, "/x", "").header("Content-Type"));
        // A ready-made file entity keeps its own content type and gets no Content-Disposition.
        result = new NFileEntity(file, ContentType.create("text/csv"));
        r = HttpExchange.get(port, "/x", "");
        assertEquals("text/csv", r.header("Content-Type"));
        assertNull(r.header("Content-Disposition"));
        assertEquals("1,2", r.text());

        // A SWASBinarizable is sent as its raw bytes; the 0xff check shows no text encoding
        // touched them, and a worker type replaces the octet-stream default.
        result = new SWASBinarizable() {
            public byte[] toSWASBytes() {
                return new byte[] {0, 1, (byte) 0xff};
            }

            public ByteArrayInputStream getByteStream() {
                return new ByteArrayInputStream(toSWASBytes());
            }
        };
        r = HttpExchange.get(port, "/x", "");
        assertEquals("application/octet-stream", r.header("Content-Type"));
        assertEquals(3, r.body.length);
        assertEquals((byte) 0xff, r.body[2]);
        type = ContentType.create("image/x-test");
        assertEquals("image/x-test", HttpExchange.get(port, "/x", "").header("Content-Type"));
    }

    @Test
    public void permissionSchemaThatRefusesGives403() throws Exception {
        AuthenticationUserSourceTrivialImplementation users = new AuthenticationUserSourceTrivialImplementation();
        AuthenticationUserDefImpl alice = new AuthenticationUserDefImpl();
        alice.setUsername("alice");
        alice.setPassword("secret");
        users.addUser(alice);
        AuthDigestAuthenticationSchema auth = new AuthDigestAuthenticationSchema("swas", false, 3, 60000);
        auth.setSessionHandler(sessions);
        auth.setAuthenticationUserSource(users);
        // Allows any URI except those starting with /admin.
        auth.setPermissionSchema((request, user) -> !request.getRequestLine().getUri().startsWith("/admin"));
        int port = serve(auth);
        result = "page";
        HttpExchange challenge = HttpExchange.get(port, "/admin", "");
        HttpExchange r = HttpExchange.get(port, "/admin", challenge.authorization("alice", "secret", "/admin", "00000001", false));
        // A correct login to /admin is still refused, with 403 and an empty body.
        assertEquals(403, r.status);
        assertEquals("", r.text());
        challenge = HttpExchange.get(port, "/open", "");
        r = HttpExchange.get(port, "/open", challenge.authorization("alice", "secret", "/open", "00000001", false));
        assertEquals(200, r.status);
        // The session logged in through /open is refused on /admin as well, so the permission
        // schema runs on each request, not only at login.
        assertEquals(403, HttpExchange.get(port, "/admin", r.cookie()).status);
    }
}
