/*
 * Runs each HTTP request through session lookup, authentication and a per-request worker, then
 * turns the worker's result or exception into the response. handle fills the response
 * synchronously through handleInternal and only then submits it. The session handler, file handler
 * and authentication schema are each optional: without a session handler the worker gets a null
 * session, without a schema every request is processed, and without a file handler unhandled
 * resources become a 404. Results are mapped by type to byte, file or text entities, and
 * exceptions to 404, 500, 403 or a 301 redirect.
 */
package com.privodex.swas.handlers;

import com.privodex.swas.auth.AuthenticationSchema;
import com.privodex.swas.auth.AuthenticationUser;
import com.privodex.swas.auth.impl.AuthenticationUserDefImpl;
import com.privodex.swas.data.SWASBinarizable;
import com.privodex.swas.exceptions.RedirectException;
import com.privodex.swas.exceptions.ResourceAccessNotGranted;
import com.privodex.swas.exceptions.ResourceNotHandledException;
import com.privodex.swas.exceptions.ServerInternalErrorException;
import com.privodex.swas.session.Session;
import com.privodex.swas.utils.StringOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NByteArrayEntity;
import org.apache.http.nio.entity.NFileEntity;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;

/**
 *
 * Request handler to implement chaining handler, session handling, authentication
 * handling and controller logic.
 *
 */
public class SWASHandler implements HttpAsyncRequestHandler<HttpRequest> {

    private SessionHandler sesshdlr;
    private String defaultEncoding;
    private SWASWorkerGenerator generator;
    private FileResourceHandler fhandler;
    private AuthenticationSchema myAuthSchema;

    public String getDefaultEncoding() {
        // Null means no encoding was set, so FileResourceHandler.DEFAULT_ENCODING is used; this is
        // the last fallback for text responses.
        return (defaultEncoding!=null?defaultEncoding:FileResourceHandler.DEFAULT_ENCODING);
    }

    public void setDefaultEncoding(String defaultEncoding) {
        this.defaultEncoding = defaultEncoding;
    }

    public SWASHandler(SessionHandler sh, SWASWorkerGenerator swasWorker, FileResourceHandler fh, AuthenticationSchema aschema) {
        sesshdlr = sh;
        generator = swasWorker;
        fhandler = fh;
        myAuthSchema = aschema;
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange httpexchange, HttpContext context) throws HttpException, IOException {
        HttpResponse response = httpexchange.getResponse();
        handleInternal(request, response, context);
        httpexchange.submitResponse(new BasicAsyncResponseProducer(response));
    }

    private void handleInternal(final HttpRequest request,
            final HttpResponse response,
            final HttpContext context) throws HttpException, IOException {

        try {
            //retrieve the session
            
            Session session = null;
            // An unexpired session found from the cookie is reused; otherwise a new one is
            // created, and if creation also returns null the request stops here with a 500.
            if (sesshdlr != null) {
                session = sesshdlr.checkAndRetrieveSession(request, response, context);
                if (session == null) {
                    session = sesshdlr.createSession(request, response, context);
                }
                if (session == null) {
                    createErrorMessageResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Unable to create session");
                    return;
                }
            }

            //retrieve the authenticated user

            AuthenticationUser authUser = null;
            
            if (myAuthSchema != null) {
                authUser = myAuthSchema.authenticate(request, response, context);
            } else {
                authUser = new AuthenticationUserDefImpl();
                ((AuthenticationUserDefImpl)authUser).setUsername("Fake User");
            }
            //process the request only if no auth schema is set or the user is authenticated
            if (myAuthSchema==null || authUser!=null) {
                try {
                    // A worker is requested from the generator on every request; its result, MIME
                    // type and encoding feed createMessageResponse.
                    SWASWorkerInterface myworker = generator.getNewWorker();
                    createMessageResponse(response,
                            myworker.externalProcessRequest(request, response, context, session),
                            myworker.getUseMime(), myworker.getContentEncoding());
                    myworker = null;
                } catch (Exception ex) {
                    // The exception type picks the status: not handled falls through to static
                    // files or a 404 carrying the escaped URI, internal error gives 500, access
                    // not granted gives 403, a redirect gives a 301 to its location, and anything
                    // else is logged and reported as 500 with class name and message.
                    if (ex instanceof ResourceNotHandledException) {
                        if (fhandler != null) {
                            fhandler.handleInternal(request, response, context);
                        } else {
                            createErrorMessageResponse(response, HttpStatus.SC_NOT_FOUND, FileResourceHandler.escapeHtml(request.getRequestLine().getUri()));
                        }
                    } else if (ex instanceof ServerInternalErrorException) {
                        createErrorMessageResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
                    } else if (ex instanceof ResourceAccessNotGranted) {
                        createErrorMessageResponse(response, HttpStatus.SC_FORBIDDEN, ex.getMessage());
                    } else if (ex instanceof RedirectException) {
                        response.setStatusCode(HttpStatus.SC_MOVED_PERMANENTLY);
                        response.addHeader("Location", ((RedirectException)ex).getLocation());
                    } else {
                        ex.printStackTrace();
                        createErrorMessageResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, ex.getClass().getCanonicalName()+" - "+ex.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the worker block, such as from session or authentication
            // handling, and puts the full stack trace into the 500 body.
            ex.printStackTrace();
            StringOutputStream sb=new StringOutputStream();
            ex.printStackTrace(new PrintWriter(sb, true));
            createErrorMessageResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Exception follows: "+sb.toString());
        }
    }

    private void createMessageResponse(HttpResponse htr, Object requestProcess, ContentType usemime, String encoding) {
        if (htr!=null) {
            // Binary results default to application/octet-stream when the worker names no MIME
            // type.
            if (requestProcess instanceof SWASBinarizable) {
                htr.setEntity(new NByteArrayEntity(((SWASBinarizable) requestProcess).toSWASBytes(),
                        usemime != null ? usemime : ContentType.APPLICATION_OCTET_STREAM));
            } else {
                if (requestProcess instanceof File) {
                    try {
                        // Files get the MIME type from FileResourceHandler.getMimeType and an
                        // attachment disposition so they are downloaded; if the entity cannot be
                        // built, the response becomes a 500 instead.
                        NFileEntity nfile = new NFileEntity((File)requestProcess, ContentType.create(FileResourceHandler.getMimeType((File) requestProcess)));
                        htr.setEntity(nfile);
                        htr.addHeader("Content-Disposition", "attachment; filename="+((File)requestProcess).getName());
                    } catch (IOException e) {
                        createErrorMessageResponse(htr, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Error Downloading File");
                    }
                } else if (requestProcess instanceof NFileEntity) {
                    htr.setEntity((NFileEntity) requestProcess);
                } else {
                    // Any other result is sent as its toString text. Charset order is the MIME
                    // type's own charset, then the worker's encoding, then getDefaultEncoding();
                    // e.g. no MIME type, a null worker encoding and no default set give text/html
                    // with FileResourceHandler.DEFAULT_ENCODING.
                    ContentType type = usemime != null ? usemime : ContentType.create("text/html");
                    NStringEntity e = new NStringEntity(requestProcess.toString(),
                            type.getCharset() != null ? type : type.withCharset(encoding != null ? encoding : getDefaultEncoding()));
                    htr.setEntity(e);
                }
            }
        }
    }

    private void createErrorMessageResponse(HttpResponse response, int httpstatus, String text) {
        response.setStatusCode(httpstatus);
        response.setEntity(new NStringEntity(text, ContentType.create("text/html")));
        // Drops any Set-Cookie added earlier for this request, such as the one from createSession,
        // so error responses carry no session cookie.
        response.removeHeaders("Set-Cookie");
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(
            final HttpRequest request,
            final HttpContext context) throws HttpException, IOException {

        // Buffers the whole request, including any body, in memory before handle runs.
        return new BasicAsyncRequestConsumer();
    }
}
