package eu.privovia.export.dao;

/**
 * The token that the central server gives a user at login.
 */
public class Login_Token {

	String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
