/*
 * Describes a charity by id, name and link, and maps between names and ids by scanning the charity
 * list from ConfigHolder's config.
 */
package app.model;

import java.util.Iterator;

public class Charity {
	private String id;
	private String name;
	private String url;

	public Charity(String theId, String theName, String theUrl) {
		setId(theId);
		setName(theName);
		setUrl(theUrl);
	}

	/**
	 * The labels "Select a charity" and "None" map to null, just as an unknown name does;
	 * otherwise the first charity whose name matches exactly gives its id.
	 */
	public static String getIdForName(String name) {
		if (name == null)
			return null;

		if ("Select a charity".equals(name))
			return null;
		if ("None".equals(name))
			return null;

		Iterator iterator = ConfigHolder.getConfig().getCharities().iterator();
		while (iterator.hasNext()) {
			Charity charity = (Charity) iterator.next();
			if (name.equals(charity.getName()))
				return charity.getId();
		}
		return null;
	}

	/**
	 * Works as the reverse lookup, but an unknown id returns the label "Select a charity" instead
	 * of null, so passing that back to getIdForName yields null.
	 */
	public static String getNameForId(String id) {
		if (id == null)
			return null;

		Iterator iterator = ConfigHolder.getConfig().getCharities().iterator();
		while (iterator.hasNext()) {
			Charity charity = (Charity) iterator.next();
			if (id.equals(charity.getId()))
				return charity.getName();
		}
		return "Select a charity";
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
