/*
 * Holds one session's identifier, a map of arbitrary named objects, its creation and expiry times
 * and an optional source address. Each constructor sets the expiry relative to the creation time
 * taken when the object is built, and isExpired compares the current clock against that expiry.
 */
package com.privodex.swas.session;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

public class Session {

	/**
	 * One hour in milliseconds: 60*60*1000 = 3,600,000. It is public and not final, so changing it
	 * affects every session built afterwards without an explicit duration.
	 */
	public static long DEFAULT_SESSION_DURATION = 60*60*1000;
	
	//Session users might decide to store something here
	private HashMap<String, Object> data = new HashMap<String, Object>();
	
	private String sessionid;
	
	private Date sessionCreation = new Date();
	
	private Date sessionExpires;
	
	private InetAddress sourceAddress;
	
	public Session(long sessionDuration, String sessionId) {
		this.sessionExpires = new Date();

		// A zero or negative duration falls back to the default; the single-argument constructor
		// passes 0 and so gets one hour.
		long usedur = (sessionDuration > 0 ? sessionDuration : DEFAULT_SESSION_DURATION);
		
		this.sessionExpires.setTime(this.sessionCreation.getTime() + usedur);
		
		this.sessionid = sessionId;
	}
	
	public Session(String sessionId) {
		this(0, sessionId);
	}
	
	public Session(Date expirey, String sessionId) {
		// A null expiry, or one not strictly after the creation instant, is replaced by creation
		// time plus the default duration.
		if(expirey != null && expirey.after(sessionCreation)) {
			this.sessionExpires = expirey;
		} else { 
			this.sessionExpires = new Date();
			this.sessionExpires.setTime(this.sessionCreation.getTime() + DEFAULT_SESSION_DURATION);
		}
		this.sessionid = sessionId;
	}
	
	public HashMap<String, Object> getData() {
		return data;
	}
	
	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}
	
	public String getSessionid() {
		return sessionid;
	}
	
	/**
	 * @return the session creation
	 */
	public Date getSessionCreation() {
		// Returns a copy, so changes to the returned Date do not alter the stored creation time.
		return (Date)sessionCreation.clone();
	}
	
	/**
	 * @return the sessionExpires
	 */
	public Date getSessionExpires() {
		return (Date)sessionExpires.clone();
	}
	/**
	 * @param sessionExpires the sessionExpires to set
	 */
	public void setSessionExpires(Date sessionExpires) {
		this.sessionExpires = sessionExpires;
	}

	public InetAddress getSourceAddress() {
		return sourceAddress;
	}
	
	public void setSourceAddress(InetAddress sourceAddress) {
		this.sourceAddress = sourceAddress;
	}

	
	public Object getSessionParam(String key) {
		if(data.containsKey(key)) {
			return data.get(key);
		} else {
			return null;
		}
	}
	
	public void setSessionParam(String key, Object value) {
		data.put(key, value);
	}
	
	public boolean isExpired() {
		// Only a moment strictly after the expiry counts, so at the exact expiry millisecond the
		// session is still not expired.
		return (new Date()).after(this.sessionExpires);
	}
	
}
