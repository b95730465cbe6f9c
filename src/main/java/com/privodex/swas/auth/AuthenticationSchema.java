/*
 * Contract for pluggable request authentication: it is given a permission check, a session handler
 * and an account store, then resolves the user behind one HTTP request, with write access to the
 * response.
 */
package com.privodex.swas.auth;

import com.privodex.swas.handlers.SessionHandler;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public interface AuthenticationSchema {
	public void setPermissionSchema(PermissionSchema pschema);
	public void setSessionHandler(SessionHandler shandler);
	public void setAuthenticationUserSource(AuthenticationUserSource as);
	
	public AuthenticationUser authenticate(HttpRequest request,HttpResponse response,HttpContext hc);
}
