package app.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JaltalioPool implements Serializable {

	private List askverts = new ArrayList();
	private List pending = new ArrayList();
	private List prerequisites = new ArrayList();
	private List conditions = new ArrayList();

	private int countUnsatisfied(Context context, List conditions) {
		int unmet = 0;
		Iterator it = conditions.iterator();
		while (it.hasNext()) {
			Condition condition = (Condition) it.next();
			if (!condition.isSatisfied(context))
				++unmet;
		}
		return unmet;
	}

	/**
	 * Counts pending askverts plus unmet conditions. Prerequisites are left out here, unlike in
	 * getTotalRemainingCount.
	 */
	public int getRemainingCount(Context context) {
		return countPending() + countUnmetConditions(context);
	}

	public List getAskverts() {
		return askverts;
	}

	public int getTotalRemainingCount(Context context) {
		return countUnmetPrerequisites(context) + countPending() + countUnmetConditions(context);
	}

	public List getConditions() {
		return conditions;
	}

	public List getPending() {
		return pending;
	}

	public List getPrerequisites() {
		return prerequisites;
	}

	/**
	 * Only entries in the pending list whose status is PENDING or JaltalioResponsePending count.
	 * Every entry must be an Jaltalio, or the cast throws.
	 */
	public int countPending() {
		int pending = 0;
		Iterator it = this.pending.iterator();
		while (it.hasNext()) {
			Jaltalio jaltalio = (Jaltalio) it.next();
			if (jaltalio.isPending())
				++pending;
		}
		return pending;
	}

	public int countUnmetConditions(Context context) {
		return countUnsatisfied(context, conditions);
	}

	public int countUnmetPrerequisites(Context context) {
		return countUnsatisfied(context, prerequisites);
	}

	/**
	 * All four setters ignore null, so none of the lists is ever null.
	 */
	public void setAskverts(List askverts) {
		if (askverts != null)
			this.askverts = askverts;
	}

	public void setConditions(List conditions) {
		if (conditions != null)
			this.conditions = conditions;
	}

	public void setPending(List pending) {
		if (pending != null)
			this.pending = pending;
	}

	public void setPrerequisites(List prerequisites) {
		if (prerequisites != null)
			this.prerequisites = prerequisites;
	}
}
