package com.privodex.swas.auth;

/**
 * Login marker kept in the session once a user is authenticated.
 */
public class AuthenticationLabel {
	/**
	 * Both fields stay null until set, and nothing here validates them.
	 */
	private String username;
	private String description;
	
	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
