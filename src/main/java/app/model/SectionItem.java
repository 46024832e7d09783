/*
 * One keyed entry with a label, a value, a hint, and selected and disabled flags.
 */
package app.model;

public class SectionItem {

	public String key;
	public String label;
	public String value;
	public String hint;
	public boolean selected;
	public boolean disabled;
}
