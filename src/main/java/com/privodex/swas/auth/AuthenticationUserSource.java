/*
 * Account store that authenticators query by username and update after each attempt, covering
 * retrial counts, locking, and the last session, address and time. It also handles permission,
 * password and deletion changes. Each update takes the user to act on plus the new value; the
 * shown implementation matches that user by username.
 */
package com.privodex.swas.auth;

import java.net.InetAddress;
import java.util.Date;

public interface AuthenticationUserSource {
	public AuthenticationUser getAuthenticationUser(String username);
	public AuthenticationUser getAuthenticationUser(String username,String password);
	public void updateRetrials(AuthenticationUser au,Integer retrials);
	public void updateLastSessionId(AuthenticationUser au,String session);
	public void lockUser(AuthenticationUser u);
	public void updateConnectionAddress(AuthenticationUser au,InetAddress ipAddr);
	public void updateConnectionDate(AuthenticationUser au,Date udate);
	public void updateConnectionDate(AuthenticationUser au);
	public void deleteUser(AuthenticationUser us);
	public void updatePermissions(AuthenticationUser us,Integer permissions);
	public boolean changePassword(AuthenticationUser us,String oldPassword,String newPassword);
}
