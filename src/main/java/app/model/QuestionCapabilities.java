/*
 * Describes what this client supports: a fixed android flag, an optional app version and ids, and
 * a list of twelve question capability names, built anew on each call.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionCapabilities implements Serializable {

	public final Boolean android = true;
	public String appVersion = null;
	public String pushNotificationId = null;
	public String analyticsId = null;
	private final String[] capabilityNames = new String[0];

	/**
	 * Builds a new list on every call, so callers may change the result without affecting later
	 * calls.
	 */
	private static ArrayList buildCapabilityNames() {
		ArrayList names = new ArrayList();
		names.add("MultipleChoiceQuestionMobileCapability");
		names.add("OfferQuestionMobileCapability");
		names.add("MultiSelectQuestionCapability");
		names.add("RankingQuestionMobileCapability");
		names.add("OpenEndedQuestionMobileCapability");
		names.add("NPSQuestionMobileCapability");
		names.add("ScaleQuestionMobileCapability");
		names.add("PhotoResponseQuestionMobileCapability");
		names.add("GridSingleSelectMobileCapability");
		names.add("ImageComparisonQuestionMobileCapability");
		names.add("MultiSelectImageComparisonQuestionMobileCapability");
		names.add("LimitedRankingQuestionMobileCapability");
		return names;
	}

	public static ArrayList getCapabilityNames() {
		return buildCapabilityNames();
	}

	/**
	 * Removes every known capability name from the given list in place and returns that same list;
	 * a list holding one known name and "Custom", for example, is left with only "Custom".
	 */
	public static ArrayList removeCapabilities(ArrayList capNames) {
		ArrayList names = buildCapabilityNames();
		capNames.removeAll(names);
		return capNames;
	}
}
