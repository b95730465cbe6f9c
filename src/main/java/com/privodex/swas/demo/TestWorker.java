package com.privodex.swas.demo;

import com.privodex.swas.exceptions.ResourceNotHandledException;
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
            s += ("<b>" + escapeHtml(parname) + "</b>: &nbsp;&nbsp;<i>" + escapeHtml(params.get(parname)) + "</i><br>");
        }
        return "<HTML><HEAD></HEAD>"
                + "<h1>form test page</h1>"
                + "<br>" + s + ""
                + "<BODY></BODY></HTML>";
    }

    @Override
    public String getContentEncoding() {
        return null;
    }

    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
