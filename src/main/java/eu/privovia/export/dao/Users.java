package eu.privovia.export.dao;

/**
 * A user as the storage's worker knows it.
 */
public class Users {

	Long id;
	String login_name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLogin_name() {
		return login_name;
	}

	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}
}
