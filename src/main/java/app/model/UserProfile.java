/*
 * Holds personal profile fields, each stored as a string, birthDate included. They are written
 * only through setters, and nothing in this class reads them back.
 */
package app.model;

import java.io.Serializable;

public class UserProfile implements Serializable {

	/**
	 * The address is split into two lines, plus city, state, zip and country.
	 */
	private String firstName, lastName, email, phone, address1, address2, city, state, zip, country;

	private String gender;

	/**
	 * birthDate is a String here, unlike the Date held by SessionState.
	 */
	private String birthDate, documentType, middleName;

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setAddress1(String address1) {
		this.address1 = address1;
	}
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setZip(String zip) {
		this.zip = zip;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}
	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
}
