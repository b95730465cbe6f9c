/*
 * Contract for session management: find or create the session for an incoming request, destroy a
 * session, list active or all sessions, fetch one by name, and report a domain string.
 */
package com.privodex.swas.handlers;

import com.privodex.swas.session.Session;

import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public interface SessionHandler {
    public Session checkAndRetrieveSession(HttpRequest request, HttpResponse response,
            HttpContext context);
    public Session createSession(HttpRequest request, HttpResponse response,
            HttpContext context);
    public void destroySession(Session session);
    public List<Session> activeSessions();
    public List<Session> allSessions();
    public Session getSession(String name);
    public String getDomain();
}
