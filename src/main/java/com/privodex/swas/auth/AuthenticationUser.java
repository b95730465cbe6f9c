/*
 * Read-only view of a stored account: its credentials, lock flag, failed-attempt count,
 * permissions, and the address, time and session of its last successful login.
 */
package com.privodex.swas.auth;

import java.net.InetAddress;
import java.util.Date;

public interface AuthenticationUser {
	public String getUsername();
	public String getPassword();
	public Boolean isLocked();
	public String getDescription();
	public Integer getPermissions();
	public Integer getRetrials();
	public InetAddress lastIpAddress();
	public Date lastAuthenticationTime();
	public String lastSessionId();
}
