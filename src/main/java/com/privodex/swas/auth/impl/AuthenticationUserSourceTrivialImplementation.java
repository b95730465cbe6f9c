/*
 * Keeps accounts in a plain ArrayList with no locking of its own and finds them by linear scan on
 * exact, case-sensitive username. Each update sets the field on every stored entry whose username
 * matches, so the passed user serves only as a key. addUser does not check for duplicate names.
 */
package com.privodex.swas.auth.impl;

import com.privodex.swas.auth.AuthenticationUser;
import com.privodex.swas.auth.AuthenticationUserSource;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuthenticationUserSourceTrivialImplementation implements AuthenticationUserSource {
	
	private List<AuthenticationUserDefImpl> authusers;
	
	public AuthenticationUserSourceTrivialImplementation(){
		super();
		authusers = new ArrayList<AuthenticationUserDefImpl>();
	}
	
	@Override
	public AuthenticationUser getAuthenticationUser(String username) {
		for(AuthenticationUser au : this.authusers){
			if(au.getUsername().equals(username))
				return au;
		}
		return null;
	}

	@Override
	public AuthenticationUser getAuthenticationUser(String username,String password){
		// Compares the plaintext passwords directly.
		for(AuthenticationUser au : this.authusers){
			if(au.getUsername().equals(username) && au.getPassword().equals(password))
				return au;
		}
		return null;
	}
	
	@Override
	public void updateRetrials(AuthenticationUser u,Integer retrials) {
		for(AuthenticationUserDefImpl au : authusers){
			if(au.getUsername().equals(u.getUsername()))
				au.setRetrials(retrials);
		}
	}

	@Override
	public void updateLastSessionId(AuthenticationUser u, String sessionid) {
		for(AuthenticationUserDefImpl au : authusers){
			if(au.getUsername().equals(u.getUsername()))
				au.setLastSessionId(sessionid);
		}
	}

	@Override
	public void lockUser(AuthenticationUser u) {
		for(AuthenticationUserDefImpl au : authusers){
			if(au.getUsername().equals(u.getUsername()))
				au.setLocked(true);
		}
	}

	@Override
	public void updateConnectionAddress(AuthenticationUser u, InetAddress ipAddr) {
		for(AuthenticationUserDefImpl au : authusers){
			if(au.getUsername().equals(u.getUsername()))
				au.setLastIp(ipAddr);
		}
	}

	@Override
	public void updateConnectionDate(AuthenticationUser aus, Date udate) {
		for(AuthenticationUserDefImpl au : authusers){
			if(au.getUsername().equals(aus.getUsername()))
				au.setLastDate(udate);
		}
	}

	@Override
	public void updateConnectionDate(AuthenticationUser au) {
		this.updateConnectionDate(au, new Date());
	}

	@Override
	public boolean changePassword(AuthenticationUser us,String oldpassword,String newPassword) {
		for(AuthenticationUserDefImpl au : authusers){
			if(au.getUsername().equals(us.getUsername()) && au.getPassword().equals(oldpassword))
			{
				au.setPassword(newPassword);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void updatePermissions(AuthenticationUser u, Integer permissions) {
		for(AuthenticationUserDefImpl au : authusers){
			if(au.getUsername().equals(u.getUsername()))
				au.setPermissions(permissions);
		}
	}
	
	/**
	 * An AuthenticationUserDefImpl is stored as the same instance, so the caller's later setter
	 * calls affect the store; any other implementation is copied once.
	 */
	public void addUser(AuthenticationUser au){
		if(au instanceof AuthenticationUserDefImpl){
			authusers.add((AuthenticationUserDefImpl)au);
		} else {
			authusers.add(new AuthenticationUserDefImpl(au));
		}
	}
	
	@Override
	public void deleteUser(AuthenticationUser deluser){
		// Walks backwards so that removing by index does not skip the element that shifts into the
		// freed slot, which removes every entry with the name.
		for(int i = authusers.size() - 1; i >= 0; i--){
			if(authusers.get(i).getUsername().equals(deluser.getUsername()))
				authusers.remove(i);
		}
	}
	
	
}
