/*
 * Serves a form test page: for URIs ending in test.html it lists every request parameter as an
 * HTML-escaped bold name and italic value, and for any other URI it throws
 * ResourceNotHandledException so SWASHandler can fall back to static files or a 404.
 */
package com.privodex.swas.demo;

import com.privodex.swas.exceptions.ResourceNotHandledException;
import com.privodex.swas.handlers.FileResourceHandler;
import com.privodex.swas.handlers.SWASWorker;

import java.util.HashMap;

/**
 *
 * A sample class to show how to implement a {@link SWASWorker} to expose a
 * simple test page
 */
public class TestWorker extends SWASWorker {

    @Override
    protected Object requestProcess() throws Exception {
        if (!getRequestURI().endsWith("test.html")) {
            throw new ResourceNotHandledException("notest");
        }
        String s = "";
        HashMap<String, String> params = getAllRequestParameters();
        for (String parname : params.keySet()) {
            s += ("<b>" + FileResourceHandler.escapeHtml(parname) + "</b>: &nbsp;&nbsp;<i>" + FileResourceHandler.escapeHtml(params.get(parname)) + "</i><br>");
        }
        return "<HTML><HEAD></HEAD>"
                + "<h1>form test page</h1>"
                + "<br>" + s + ""
                + "<BODY></BODY></HTML>";
    }

    @Override
    public String getContentEncoding() {
        // Null leaves the charset to SWASHandler, which uses the content type's own charset or
        // else its default encoding.
        return null;
    }
}
