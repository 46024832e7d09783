package app.model;

import java.io.Serializable;

/**
 * agreeToTerms is a Boolean, so it stays null until set.
 */
public class MemberStatus implements Serializable {

	public Boolean agreeToTerms;
	public String memberPayment;
}
