package app.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Most nested parts start as empty objects, but permissions, shareSettings and notifications stay
 * null until set.
 */
public class SessionState implements Serializable {

	private String sessionToken;
	public PermissionState permissions;
	public ShareSettings shareSettings;
	public String title;
	public NotificationSettings notifications;
	public LocalePreferences preferences = new LocalePreferences();
	public DeviceInfo user = new DeviceInfo();
	public QuestionCapabilities capabilities = new QuestionCapabilities();
	public Feedback feedback = new Feedback();
	public AnswerStore answers = new AnswerStore();
	public UserProfile userProfile = new UserProfile();
	public String sessionName;
	private boolean finished;
	public Date lastUpdated;

	public String getSessionToken() {
		return sessionToken;
	}

	public boolean isFinished() {
		return finished;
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

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setShareSettings(ShareSettings shareSettings) {
		this.shareSettings = shareSettings;
	}

	public void setPermissions(PermissionState permissions) {
		this.permissions = permissions;
	}
}
