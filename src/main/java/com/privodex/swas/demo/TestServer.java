/*
 * Starts an HTTP server on the loopback address that redirects the bare root path to a test page
 * and sends every other request through a SWASHandler, which serves files from a document root.
 * When accounts are given, a Digest authentication schema is built from them and handed to that
 * handler; otherwise the handler gets null. start returns only after the listening endpoint is
 * bound, so callers can read the port at once.
 */
package com.privodex.swas.demo;

import com.privodex.swas.auth.impl.AuthDigestAuthenticationSchema;
import com.privodex.swas.auth.impl.AuthenticationUserDefImpl;
import com.privodex.swas.auth.impl.AuthenticationUserSourceTrivialImplementation;
import com.privodex.swas.auth.impl.NullPermissionSchema;
import com.privodex.swas.handlers.DefaultSessionHandler;
import com.privodex.swas.handlers.FileResourceHandler;
import com.privodex.swas.handlers.FixedRedirectHandler;
import com.privodex.swas.handlers.SWASHandler;
import com.privodex.swas.handlers.SessionHandler;
import com.privodex.swas.session.Session;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.nio.bootstrap.HttpServer;
import org.apache.http.impl.nio.bootstrap.ServerBootstrap;

/**
 *
 * Starts the sample server: TestServer &lt;port&gt; &lt;document root&gt; [user:password ...]
 * ("/" redirects to the test page; with accounts every request needs a Digest login)
 */
public class TestServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1],
                new DefaultSessionHandler(Session.DEFAULT_SESSION_DURATION, null),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Listening on http:/" + server.getEndpoint().getAddress());
        // Blocks the main thread for an effectively unlimited time, so the server keeps serving.
        server.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }

    public static HttpServer start(int port, String documentRoot, SessionHandler sessions, String... accounts) throws IOException, InterruptedException {
        AuthDigestAuthenticationSchema auth = null;
        if (accounts.length > 0) {
            AuthenticationUserSourceTrivialImplementation users = new AuthenticationUserSourceTrivialImplementation();
            for (String account : accounts) {
                // The limit of 2 splits at the first colon only, so "bob:a:b" gives user bob and
                // password a:b; each account needs at least one colon.
                String[] pair = account.split(":", 2);
                AuthenticationUserDefImpl user = new AuthenticationUserDefImpl();
                user.setUsername(pair[0]);
                user.setPassword(pair[1]);
                users.addUser(user);
            }
            // Realm swas shows up as realm in the challenge; the last argument is 5*60*1000 =
            // 300000 ms, five minutes.
            auth = new AuthDigestAuthenticationSchema("swas", false, 3, 5 * 60 * 1000);
            auth.setSessionHandler(sessions);
            auth.setPermissionSchema(new NullPermissionSchema());
            auth.setAuthenticationUserSource(users);
        }
        // The exact pattern "/" wins over the wildcard, so only the bare root is redirected.
        HttpServer server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(port)
                .registerHandler("/", new FixedRedirectHandler("/test.html"))
                .registerHandler("*", new SWASHandler(sessions, new TestWorkerGenerator(),
                        new FileResourceHandler(documentRoot, null, true), auth))
                .create();
        server.start();
        // Waits until binding has finished; a failure such as a port already in use is kept as the
        // endpoint's exception and rethrown here.
        server.getEndpoint().waitFor();
        if (server.getEndpoint().getException() != null) {
            throw server.getEndpoint().getException();
        }
        return server;
    }
}
