package app.model;

import android.content.Context;

import java.io.Serializable;

import app.ui.LocationTracker;

public class PermissionRule implements Serializable, Condition {

	public enum RuleType {
		NATIVE,
		URL
	}

	private String id;
	private String name;
	private boolean enabled;
	private String label;
	private boolean granted;
	private String permission;
	private boolean bypassed;
	private RuleType type;

	public PermissionRule() {
	}

	/**
	 * Satisfied when bypassed or granted, so a bypassed rule never blocks.
	 */
	@Override
	public boolean isSatisfied(Context context) {
		return isBypassed() || checkGranted(context);
	}

	public String getLabel() {
		return label;
	}

	public String getPermission() {
		return permission;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public boolean isGranted() {
		return granted;
	}

	/**
	 * Native rules for "location" ask LocationTracker for the live permission. Every other rule
	 * uses the stored granted flag, which defaults to false.
	 */
	public boolean checkGranted(Context context) {
		if (isNative() && "location".equals(getPermission())) {
			return LocationTracker.hasLocationPermission(context);
		} else {
			return isGranted();
		}
	}

	public boolean isNative() {
		return type == RuleType.NATIVE;
	}

	/**
	 * Package-private, so only app.model code reads the bypass flag.
	 */
	boolean isBypassed() {
		return bypassed;
	}

	public void setGranted(boolean granted) {
		this.granted = granted;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBypassed(boolean bypassed) {
		this.bypassed = bypassed;
	}

	public void setType(RuleType type) {
		this.type = type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return name;
	}
}
