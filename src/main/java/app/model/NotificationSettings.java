package app.model;

import java.io.Serializable;

/**
 * Boxed flags, so each is null when never set, which differs from false.
 */
public class NotificationSettings implements Serializable {

	public Boolean pushEnabled;
	public Boolean emailEnabled;
	public Boolean smsEnabled;
	public Boolean reminderEnabled;
	public Boolean marketingEnabled;
	public Boolean soundEnabled;
}
