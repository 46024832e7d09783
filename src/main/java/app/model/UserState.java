/*
 * Boxed flags that stay null until set, so callers must tell null apart from false.
 */
package app.model;

import java.io.Serializable;

public class UserState implements Serializable {

	public Boolean needsDemographics;
	public Boolean needsPhoneVerified;
	public Boolean capabilities;
	public Boolean needsParentalConsent;
	public Boolean councilMember;
	public Boolean enabled;
}
