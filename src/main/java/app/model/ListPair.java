/*
 * Pairs two lists. In place of null, the getters return a fresh empty ArrayList, so anything added
 * to that list is not kept.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class ListPair {

	private List first;
	private List second;

	public ListPair(List first, List second) {
		this.first = first;
		this.second = second;
	}

	public List getFirst() {
		if (first == null)
			return new ArrayList();
		return first;
	}

	public List getSecond() {
		if (second == null)
			return new ArrayList();
		return second;
	}
}
