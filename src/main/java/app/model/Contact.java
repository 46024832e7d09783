package app.model;

import java.io.Serializable;

/**
 * Contact details of the member (the "contact" block), each null until assigned.
 */
public class Contact implements Serializable {

	public String email;
	public String firstName;
	public String lastName;
	public String phone;
	public String country;
}
