/*
 * Records whether permissions were requested, and which were granted or denied, as arrays that are
 * null until assigned.
 */
package app.model;

import java.io.Serializable;

public class PermissionState implements Serializable {

	public boolean requested;
	public String[] grantedPermissions;
	public String[] deniedPermissions;
}
