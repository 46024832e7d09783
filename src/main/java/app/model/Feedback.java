package app.model;

import java.io.Serializable;

/**
 * rated is a Boolean, so it stays null until set.
 */
public class Feedback implements Serializable {

	public Boolean rated;
	public String comment;
}
