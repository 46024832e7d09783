package app.model;

import java.io.Serializable;

/**
 * Street address and postal code (the "address" block); both are null until assigned.
 */
public class Address implements Serializable {

	public String streetAddress;
	public String postalCode;
}
