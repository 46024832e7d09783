package app.model;

import java.io.Serializable;

/**
 * Device description strings, each null until assigned.
 */
public class DeviceInfo implements Serializable {

	public String appVersion;
	public String osVersion;
	public String manufacturer;
	public String model;
	public String deviceId;
}
