/*
 * Holds a single public enabled switch, which is false until assigned.
 */
package app.model;

import java.io.Serializable;

public class FeatureFlags implements Serializable {

	public boolean enabled;
}
