package app.model;

import java.io.Serializable;

/**
 * Fields are package-private, so other classes in app.model can read and set them directly.
 */
public class ContactDetails implements Serializable {
	String name;
	String phone;
	String email;

	public ContactDetails() {
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
