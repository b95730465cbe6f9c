/*
 * Permission check that allows every request for any user, including null, leaving access to
 * authentication alone.
 */
package com.privodex.swas.auth.impl;

import com.privodex.swas.auth.AuthenticationUser;
import com.privodex.swas.auth.PermissionSchema;

import org.apache.http.HttpRequest;

public class NullPermissionSchema implements PermissionSchema {
	
	@Override
	public boolean checkPermissions(HttpRequest hr,AuthenticationUser au){ 
		return true; 
	}
}
