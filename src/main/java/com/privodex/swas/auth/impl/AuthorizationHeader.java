/*
 * Carries the fields of one Digest Authorization header as plain strings, one field each, set and
 * read through paired accessors. Nothing here parses, checks or converts a value, so each getter
 * returns exactly what the filler stored.
 */
package com.privodex.swas.auth.impl;

/**
 * Fields parsed from a client's Digest Authorization header.
 */
public class AuthorizationHeader {
	/**
	 * Copied back by the client from the opaque value of the challenge it answers.
	 */
	private String opaque;
	private String username;
	private String realm;
	private String nonce;
	/**
	 * Nonce count; the test client sends it unquoted as eight hex digits, such as 00000001.
	 */
	private String nc;
	private String uri;
	private String cnonce;
	private String response;
	private String qop;
	
	public String getOpaque() {
		return opaque;
	}
	
	public void setOpaque(String opaque) {
		this.opaque = opaque;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getRealm() {
		return realm;
	}
	
	public void setRealm(String realm) {
		this.realm = realm;
	}
	
	public String getNonce() {
		return nonce;
	}
	
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}
	
	public String getNc() {
		return nc;
	}
	
	public void setNc(String nc) {
		this.nc = nc;
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public String getCnonce() {
		return cnonce;
	}
	
	public void setCnonce(String cnonce) {
		this.cnonce = cnonce;
	}
	
	public String getResponse() {
		return response;
	}
	
	public void setResponse(String response) {
		this.response = response;
	}
	
	public String getQop() {
		return qop;
	}
	
	public void setQop(String qop) {
		this.qop = qop;
	}
}
