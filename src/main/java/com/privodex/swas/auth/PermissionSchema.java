/*
 * Decides whether an already authenticated user may perform the given request.
 */
package com.privodex.swas.auth;

import org.apache.http.HttpRequest;

public interface PermissionSchema {
	public boolean checkPermissions(HttpRequest hr,AuthenticationUser au);
}
