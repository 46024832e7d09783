package app.model;

import java.io.Serializable;

/**
 * One child of the demographics' childInfos: the gender, and the month and year of the age.
 * Fields are package-private, so other classes in app.model can read and set them directly.
 */
public class ChildInfo implements Serializable {
	String gender;
	String month;
	String year;

	public ChildInfo() {
	}

	public String getGender() {
		return gender;
	}

	public String getMonth() {
		return month;
	}

	public String getYear() {
		return year;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
