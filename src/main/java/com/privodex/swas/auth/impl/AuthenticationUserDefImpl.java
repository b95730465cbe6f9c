/*
 * Mutable in-memory account that the trivial account source stores and returns. Because the
 * store's updates call these setters on the stored object, a user returned earlier reflects later
 * changes.
 */
package com.privodex.swas.auth.impl;

import com.privodex.swas.auth.AuthenticationUser;

import java.net.InetAddress;
import java.util.Date;

/**
 * Plain mutable account record; the lock flag starts false and the retrial count 0.
 */
public class AuthenticationUserDefImpl implements AuthenticationUser {
	private String username;
	/**
	 * Kept in plaintext because the digest schema computes HA1 from it.
	 */
	private String password;
	private String lastSessionId;
	private String description;
	/**
	 * Should stay non-null, since the digest schema unboxes it when comparing it with maxRetries.
	 */
	private Integer retrials = 0;
	private Integer permissions;
	private Date lastDate;
	/**
	 * Should stay non-null, since the digest schema unboxes it in its lock check.
	 */
	private Boolean locked = false;
	private InetAddress lastIp;
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setLastSessionId(String lastSessionId) {
		this.lastSessionId = lastSessionId;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}

	
	public void setRetrials(Integer retrials) {
		this.retrials = retrials;
	}

	
	public void setPermissions(Integer permissions) {
		this.permissions = permissions;
	}

	
	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	
	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	
	public void setLastIp(InetAddress lastIp) {
		this.lastIp = lastIp;
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	@Override
	public String getPassword() {
		return this.password;
	}
	
	@Override
	public Boolean isLocked(){
		return this.locked;
	}
	
	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public Integer getPermissions() {
		return this.permissions;
	}

	@Override
	public Integer getRetrials() {
		return this.retrials;
	}

	@Override
	public InetAddress lastIpAddress() {
		return this.lastIp;
	}

	@Override
	public Date lastAuthenticationTime() {
		return this.lastDate;
	}

	@Override
	public String lastSessionId() {
		return this.lastSessionId;
	}
	
	public AuthenticationUserDefImpl(){
		
	}
	
	/**
	 * Copies each interface property from au, which must be non-null. The Date and InetAddress
	 * references are shared, not cloned.
	 */
	public AuthenticationUserDefImpl(AuthenticationUser au){
		this.setDescription(au.getDescription());
		this.setPassword(au.getPassword());
		this.setUsername(au.getUsername());
		this.setLocked(au.isLocked());
		this.setLastDate(au.lastAuthenticationTime());
		this.setLastIp(au.lastIpAddress());
		this.setRetrials(au.getRetrials());
		this.setPermissions(au.getPermissions());
		this.setLastSessionId(au.lastSessionId());
	}
}
