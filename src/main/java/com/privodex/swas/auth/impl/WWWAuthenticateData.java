/*
 * Describes one Digest challenge given to a client: its nonce, opaque, realm and qop strings, a
 * failure counter, the moment it was made, and a lock that callers can hold while they change it.
 */
package com.privodex.swas.auth.impl;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One Digest challenge; staleness is measured from its creation time.
 */
public class WWWAuthenticateData {
	private String nonce;
	private String opaque;
	private String realm;
	private String qop;
	private int retries;
	/**
	 * Fixed at construction from the wall clock in milliseconds and has no setter, so a
	 * challenge's age can only be measured from here.
	 */
	private final long creationTime = System.currentTimeMillis();
	/**
	 * Never taken inside this class; callers that share one challenge across threads can hold it
	 * around their updates.
	 */
	private final Lock lock = new ReentrantLock();
	
	public String getNonce() {
		return nonce;
	}
	
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
	
	public String getOpaque() {
		return opaque;
	}
	
	public void setOpaque(String opaque) {
		this.opaque = opaque;
	}
	
	public String getRealm() {
		return realm;
	}
	
	public void setRealm(String realm) {
		this.realm = realm;
	}
	
	public String getQop() {
		return qop;
	}
	
	public void setQop(String qop) {
		this.qop = qop;
	}
	
	public int getRetries() {
		return retries;
	}
	
	public void setRetries(int retries) {
		this.retries = retries;
	}
	
	public long getCreationTime() {
		return creationTime;
	}
	
	public Lock getLock() {
		return lock;
	}
}
