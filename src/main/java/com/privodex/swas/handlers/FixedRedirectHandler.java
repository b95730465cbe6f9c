/*
 * Answers every request with a 302 redirect to one location fixed at construction, whatever the
 * request's path, method or body.
 */
package com.privodex.swas.handlers;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.nio.protocol.BasicAsyncRequestConsumer;
import org.apache.http.nio.protocol.BasicAsyncResponseProducer;
import org.apache.http.nio.protocol.HttpAsyncExchange;
import org.apache.http.nio.protocol.HttpAsyncRequestConsumer;
import org.apache.http.nio.protocol.HttpAsyncRequestHandler;
import org.apache.http.protocol.HttpContext;

public class FixedRedirectHandler implements HttpAsyncRequestHandler<HttpRequest> {

    private String location;

    public FixedRedirectHandler(String location) {
        this.location = location;
    }

    @Override
    public void handle(HttpRequest request, HttpAsyncExchange httpexchange, HttpContext context) throws HttpException, IOException {
        HttpResponse response = httpexchange.getResponse();
        // 302 marks the move as temporary, unlike the 301 that SWASHandler sends for a
        // RedirectException; the location is put in the header exactly as given.
        response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
        response.addHeader("Location", location);
        httpexchange.submitResponse(new BasicAsyncResponseProducer(response));
    }

    @Override
    public HttpAsyncRequestConsumer<HttpRequest> processRequest(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // Buffers the whole request, body included, before handle runs, although handle never
        // reads it.
        return new BasicAsyncRequestConsumer();
    }
}
