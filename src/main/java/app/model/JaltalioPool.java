/*
 * Holds four lists (askverts, freeverts, messages and extra credit) and counts the work left in
 * them. Message and extra-credit entries are used as Conditions and counted when unsatisfied for a
 * Context; freeverts are counted when pending. The lists start empty and the setters ignore null,
 * so the getters never return null.
 */
package app.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JaltalioPool implements Serializable {

	private List askverts = new ArrayList();
	private List freeverts = new ArrayList();
	private List messages = new ArrayList();
	private List extraCredit = new ArrayList();

	/**
	 * Each entry must implement Condition, or the cast throws; an empty list gives 0.
	 */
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
	 * Counts pending freeverts plus unmet extra credit. Messages are left out here, unlike in
	 * getTotalRemainingCount.
	 */
	public int getRemainingCount(Context context) {
		return countPending() + countUnmetExtraCredit(context);
	}

	public List getAskverts() {
		return askverts;
	}

	/**
	 * Adds unread messages to the terms of getRemainingCount. For example, 2 unread messages, 3
	 * pending freeverts and 1 unmet extra credit give 6 here, while getRemainingCount gives 4.
	 */
	public int getTotalRemainingCount(Context context) {
		return countUnreadMessages(context) + countPending() + countUnmetExtraCredit(context);
	}

	public List getExtraCredit() {
		return extraCredit;
	}

	public List getFreeverts() {
		return freeverts;
	}

	public List getMessages() {
		return messages;
	}

	/**
	 * Only entries in the freeverts list whose status is PENDING or JaltalioResponsePending count.
	 * Every entry must be an Jaltalio, or the cast throws.
	 */
	public int countPending() {
		int pending = 0;
		Iterator it = this.freeverts.iterator();
		while (it.hasNext()) {
			Jaltalio jaltalio = (Jaltalio) it.next();
			if (jaltalio.isPending())
				++pending;
		}
		return pending;
	}

	public int countUnmetExtraCredit(Context context) {
		return countUnsatisfied(context, extraCredit);
	}

	/**
	 * A message counts as unread while its isSatisfied returns false.
	 */
	public int countUnreadMessages(Context context) {
		return countUnsatisfied(context, messages);
	}

	/**
	 * Null is ignored and the current list is kept; a non-null list is stored as given, not
	 * copied.
	 */
	public void setAskverts(List askverts) {
		if (askverts != null)
			this.askverts = askverts;
	}

	public void setExtraCredit(List extraCredit) {
		if (extraCredit != null)
			this.extraCredit = extraCredit;
	}

	public void setFreeverts(List freeverts) {
		if (freeverts != null)
			this.freeverts = freeverts;
	}

	public void setMessages(List messages) {
		if (messages != null)
			this.messages = messages;
	}
}
