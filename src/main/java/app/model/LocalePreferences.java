package app.model;

import java.io.Serializable;

/**
 * Language and country strings; both are null until assigned.
 */
public class LocalePreferences implements Serializable {

	public String language;
	public String country;
}
