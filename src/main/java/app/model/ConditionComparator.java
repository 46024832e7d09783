/*
 * Orders Conditions so that unsatisfied ones sort before satisfied ones, checking each against the
 * stored Context.
 */
package app.model;

import android.content.Context;

import java.util.Comparator;

public class ConditionComparator implements Comparator {

	private Context context;

	public ConditionComparator(Context context) {
		this.context = context;
	}

	/**
	 * Returns 1 when only a is satisfied, -1 when only b is, and 0 when both agree; isSatisfied
	 * runs again on every comparison.
	 */
	public int compareConditions(Condition a, Condition b) {
		boolean aSatisfied = a.isSatisfied(context);
		boolean bSatisfied = b.isSatisfied(context);
		if (aSatisfied == bSatisfied)
			return 0;
		return (aSatisfied ? 1 : -1);
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareConditions((Condition) o1, (Condition) o2);
	}

}
