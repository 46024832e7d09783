/*
 * Holds an ordered list of items and a map from names to answers that keeps insertion order;
 * answers are written with putAnswer and read back by name or as a snapshot.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnswerStore implements Serializable {

	private ArrayList items = new ArrayList();
	private LinkedHashMap answers = new LinkedHashMap();

	public AnswerStore() {
	}

	/**
	 * Returns a fresh LinkedHashMap copy in insertion order, so changes to it never reach the
	 * store; getItems, by contrast, hands out the live list.
	 */
	public Map getAnswers() {
		return new LinkedHashMap(answers);
	}

	public ArrayList getItems() {
		return items;
	}

	public String getAnswer(String name) {
		return (String) answers.get(name);
	}

	public boolean hasAnswer(String name) {
		return answers.containsKey(name);
	}

	public void setItems(ArrayList items) {
		this.items = items;
	}

	public void putAnswer(String key, String value) {
		answers.put(key, value);
	}
}
