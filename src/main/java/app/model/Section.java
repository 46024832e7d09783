/*
 * A titled group of SectionItems; getItems returns the stored array itself, not a copy.
 */
package app.model;

import java.io.Serializable;

public class Section implements Serializable {

	public String title;
	public SectionItem[] items;

	public Section(String title, SectionItem[] items) {
		this.title = title;
		this.items = items;
	}
	
	public SectionItem[] getItems() {
		return items;
	}
}
