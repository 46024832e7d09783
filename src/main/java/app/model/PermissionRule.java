/*
 * Describes a permission rule, either native or URL-based, and serves as a Condition. It counts as
 * satisfied through the read flag or through checkGranted. For a native rule keyed "location",
 * checkGranted asks LocationTracker; in every other case it uses the stored granted flag.
 */
package app.model;

import android.content.Context;

import java.io.Serializable;

import app.ui.LocationTracker;

public class PermissionRule implements Serializable, Condition {

	public enum RuleType {
		NATIVE,
		URL
	}

	private String url;
	private String name;
	private boolean enabled;
	private String featureId;
	private boolean granted;
	private String key;
	private boolean read;
	/**
	 * Stays null until setType is called, and isNative is false while it is null.
	 */
	private RuleType type;

	public PermissionRule() {
	}

	/**
	 * Satisfied when read or granted, so a read rule never blocks.
	 */
	@Override
	public boolean isSatisfied(Context context) {
		return isRead() || checkGranted(context);
	}

	public String getFeatureId() {
		return featureId;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isGranted() {
		return granted;
	}

	/**
	 * Only a NATIVE rule whose key is exactly "location" checks the live permission; a URL rule
	 * keyed "location", for example, returns the stored granted flag.
	 */
	public boolean checkGranted(Context context) {
		if (isNative() && "location".equals(getKey())) {
			return LocationTracker.hasLocationPermission(context);
		} else {
			return isGranted();
		}
	}

	public boolean isNative() {
		return type == RuleType.NATIVE;
	}

	/**
	 * Package-private, so only app.model code reads the read flag.
	 */
	boolean isRead() {
		return read;
	}

	public void setGranted(boolean granted) {
		this.granted = granted;
	}

	public void setFeatureId(String featureId) {
		this.featureId = featureId;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setType(RuleType type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Returns the name, which is null until set.
	 */
	@Override
	public String toString() {
		return name;
	}
}
