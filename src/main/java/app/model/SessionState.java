/*
 * Gathers one session's data: the member's contact details, address, profile, status, stored
 * answers and capabilities, along with charity, permission, share and notification settings. The
 * nested objects created here start non-null, while permissions, shareSettings, notifications and
 * birthDate stay null until set.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;

public class SessionState implements Serializable {

	private String charityId;
	public PermissionState permissions;
	public ShareSettings shareSettings;
	public String id;
	public UserState notifications;
	public Address address = new Address();
	public Contact user = new Contact();
	public QuestionCapabilities capabilities = new QuestionCapabilities();
	public MemberStatus status = new MemberStatus();
	public AnswerStore answers = new AnswerStore();
	public UserProfile userProfile = new UserProfile();
	public String parentEmail;
	/**
	 * Kept apart from charityId, so setting one never changes the other.
	 */
	private boolean hasCharity;
	public Date birthDate;

	public String getCharityId() {
		return charityId;
	}

	public boolean hasCharity() {
		return hasCharity;
	}

	public ShareSettings getShareSettings() {
		return shareSettings;
	}

	/**
	 * The referral tab is hidden when no share settings exist or when their enabled flag (which
	 * holds "mrpHideBonusTab") is true.
	 */
	public boolean isReferralDisabled() {
		return shareSettings == null || shareSettings.enabled;
	}

	public void setCharityId(String charityId) {
		this.charityId = charityId;
	}

	public void setHasCharity(boolean hasCharity) {
		this.hasCharity = hasCharity;
	}

	public void setShareSettings(ShareSettings shareSettings) {
		this.shareSettings = shareSettings;
	}

	public void setPermissions(PermissionState permissions) {
		this.permissions = permissions;
	}
}
