package com.privodex.swas.handlers;

import com.privodex.swas.session.Session;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.nio.NHttpConnectionBase;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Default implementation of {@link SessionHandler} interface
 * 
 * This class checks the existence of the SESSIONIDFLD into the Cookie
 * attribute and, if the session is valid, retrieves the session (if a
 * session is not still established, it returns null)
 * 
 * This class implements a simple session management algorithm:
 * when a new session is requested, it controls that the session id is not 
 * already existing;
 * the session is not an auth session; the source address of the client is
 * stored in the session, and the session id is sent to the client using
 * the SESSIONIDFLD in the cookie
 * the session is managed as a lock-protected hashmap of session instances
 * 
 * @see SessionHandler
 */
public class DefaultSessionHandler implements SessionHandler {

    /**
     * Guarded by lock; every read and write of the map takes it.
     */
    private HashMap<String, Session> sessions = new HashMap<String, Session>();
    private long histSessionCounter;
    private Random urand = new SecureRandom();
    private MessageDigest sha1dig = null;
    public final static String SESSIONIDFLD = "swassesid";
    private Pattern smp;
    private long defexp;
    private String myDomain;
    private Lock lock;
    
    /**
     * 
     * @param defexpirey the default expiration time of the session
     * @param domain the domain of the session. Can be null.
     */
    public DefaultSessionHandler(long defexpirey, String domain) {
        // The counter starts at a random point and grows by a random int per id, wrapping silently
        // on long overflow.
        histSessionCounter=urand.nextLong();
        try {
            // Without SHA-1 the ids are the unhashed hex string built in generateSessionId.
            sha1dig = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException ex) {
        }
        // Captures the hex value of the session cookie; e.g. "a=1; swassesid=3f9a; b=2" yields
        // "3f9a". Ids must stay hex-only to be found again.
        smp = Pattern.compile(SESSIONIDFLD+"\\s*=\\s*([a-fA-F0-9]+);{0,1}\\s*");
        defexp=defexpirey;
        myDomain=domain;
        lock=new ReentrantLock();
    }
    
    private long nextHistoryCounter() {
        histSessionCounter+=urand.nextInt();
        return histSessionCounter;
    }
    
    /**
     * Synchronized because the counter and the shared digest carry state between calls.
     */
    private synchronized String generateSessionId() {
        // Two unpadded hex longs, so between 2 and 32 characters.
        String s=Long.toHexString(nextHistoryCounter())+Long.toHexString(urand.nextLong());
        if (sha1dig!=null) {
            byte[] bdata=s.getBytes();
            sha1dig.update(bdata, 0, bdata.length);
            byte[] sha1hash = sha1dig.digest();
            
            // A SHA-1 digest is 20 bytes, giving a 40-character lowercase hex id.
            return convertToHex(sha1hash);
        } else {
            return s;
        }
        
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; e.g. 0xA3 becomes "a3".
     */
    private static String convertToHex(byte[] data) { 
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            // Masking after the shift keeps the nibble of a negative byte within 0..15.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else 
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        } 
        return buf.toString();
    } 
    
    /**
     * retrieve a session from the set of valid session
     * @param request the request received by the server
     * @param response the response object sended by the server to client agent
     * @param context the http context used from the server to initialize
     * @return the session retrieved (null if session is not valid or not 
     * exists valid session associated with this request)
     */
    @Override
    public Session checkAndRetrieveSession(HttpRequest request, HttpResponse response, HttpContext context) {
        // Only the first Cookie header is inspected.
        Header cookieheader = request.getFirstHeader("Cookie");
        Session sess=null;
        if (cookieheader!=null) {
            String insessid = cookieheader.getValue();
            Matcher m = smp.matcher(insessid);
            if (m.find()) {
                sess = getSession(m.group(1));
                // Expired sessions are removed here, so the caller sees null and creates a new
                // one.
                if (sess!=null && sess.isExpired()) {
                    destroySession(sess);
                    sess=null;
                }
            }
        }
        return sess;
    }

    /**
     * create a session
     * @param request the request
     * @param response the response
     * @param context the context
     * @return null if could not create the session (no unused session id
     * could be generated); session otherwise
     */
    @Override
    public Session createSession(HttpRequest request, HttpResponse response, HttpContext context) {
        Session newSession=null;
        int i=0;
        // Retries while the generated id is already in use, at most ten times.
        while (newSession==null && i<10) {
            newSession = new Session(defexp, generateSessionId());
            if (getSession(newSession.getSessionid())!=null) newSession=null;
            i++;
        }
        if (i>=10) newSession=null;
        if (newSession!=null) {
            // Assumes the connection is an NHttpConnectionBase; any other type throws
            // ClassCastException.
            NHttpConnectionBase conn = (NHttpConnectionBase) context.getAttribute(
                ExecutionContext.HTTP_CONNECTION);
            newSession.setSourceAddress(conn.getRemoteAddress());
            // The cookie carries no path or expiry; a domain is added only when one was given.
            response.setHeader("Set-Cookie", SESSIONIDFLD+"=" + 
                    newSession.getSessionid() + (myDomain!=null?"; domain="+myDomain:""));
            lock.lock();
            try {
                sessions.put(newSession.getSessionid(), newSession);
            } catch (Exception e) {}
              finally { lock.unlock(); }
        }
        return newSession;
    }

    /**
     * can be used to destroy the session
     * @param s the session to invalidate
     */
    @Override
    public void destroySession(Session s) {
        lock.lock();
        try {
            sessions.remove(s.getSessionid());
        } catch (Exception e) {}
          finally { lock.unlock(); }
        
    }

    /**
     * return a list of all active sessions
     * @return a list of active sessions
     */
    @Override
    public List<Session> activeSessions() {
        List<Session> validSessions=new ArrayList<Session>();
        lock.lock();
        try {
            for (Session s: sessions.values()) {
                if (!s.isExpired()) {
                    validSessions.add(s);
                }
            }
        } catch (Exception e) {}
          finally { lock.unlock(); }
        return validSessions;
    }

    @Override
    public List<Session> allSessions() {
        List<Session> validSessions=new ArrayList<Session>();
        lock.lock();
        try {
            for (Session s: sessions.values()) {
                validSessions.add(s);
            }
        } catch (Exception e) {}
          finally { lock.unlock(); }
        return validSessions;
    }
    
    /**
     * retrieve the session contained in the internal session memory
     * @param s the session id
     * @return the session corresponding to the session id passed in input, if
     * any (expired or not); null otherwise
     */
    @Override
    public Session getSession(String s) {
        Session asession=null;
        lock.lock();
        try {
            // Expired sessions are still returned; checkAndRetrieveSession is where they get
            // filtered out.
            if ((sessions.containsKey(s))) {
                asession=sessions.get(s);
            }
        } catch (Exception e) {}
          finally { lock.unlock(); }
        return asession;
    }

    @Override
    public String getDomain() {
        return myDomain;
    }
    
}
