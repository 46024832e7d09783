/*
 * Describes one serializable form field: its key, label, kind, current value, whether it can be
 * answered, and for choice fields a stored-options array and a shown-options array. The
 * constructors fix the kind. A field built from a name alone becomes a SELECTION whose label is
 * derived from the name. One built from displayOptions and options becomes a DROPDOWN that cannot
 * be answered, whose shown labels may differ from its stored values.
 */
package com.renrinex.jaltalio;

import app.model.Charity;
import app.model.Currency;

import java.io.Serializable;

public class QuestionField implements Serializable
{
    String key;
    FieldType type;
    String label;
    String value;
    boolean answerable;
    String[] options;
    Integer limit = null;
    String[] displayOptions;
    boolean[] selectedFlags;

    public enum FieldType {
        SELECTION, SIMPLE, DATE, DATE_ADD ,DATE_MINUS, DROPDOWN;
    }

    public QuestionField(String name, String[] options) {
        this.key = name;
        this.options = options;
        this.displayOptions = options;
        this.type = FieldType.SELECTION;
        // The name must be non-empty. Its first letter is upper-cased, and it is then split before
        // each upper-case letter that follows another character and between a lower-case letter
        // and a digit. For example, "firstName2" becomes "First", "Name", "2", joined as "First
        // Name 2".
        label = join((Character.toUpperCase( name.charAt( 0 ) )+name.substring( 1 ))
                .split("(?<=[^\\p{Lu}])(?=\\p{Lu})|(?<=[\\p{Ll}])(?=\\d)"));
        this.answerable = true;
    }

    private static String join(String[] bits) {
        String answer = "";
        for (int i = 0; i < bits.length; i++) {
            if (i > 0) answer +=" ";
            answer +=bits[i];
        }
        return answer;
    }


    public QuestionField(String key, String label, FieldType type, boolean answerable) {
        this(key, label, type, answerable, null);
    }


    public QuestionField(String key, String label, FieldType type, boolean answerable, Integer limit) {
        this.key = key;
        this.type = type;
        this.label = label;
        this.answerable = answerable;
        this.limit = limit;
    }

    public QuestionField(String key, String label, String[] options, boolean answerable) {
        this(key, label, FieldType.SELECTION, answerable);
        this.options = options;
        this.displayOptions = options;

    }

    public QuestionField(String key, String label, String[] displayOptions, String[] options) {
        this(key, label, FieldType.DROPDOWN, false);
        this.options = options;
        this.displayOptions = displayOptions;
    }


    public boolean isAnswerable() {
        return answerable;
    }

    public void addOption(String option) {
        // options must already be non-null. displayOptions is pointed at the same grown array, so
        // separate display labels are replaced.
        String[] newValues = new String[options.length + 1];
        for (int i = 0; i < options.length; i++) {
            newValues[i] = options[i];
        }
        newValues[newValues.length - 1] = option;
        this.options = newValues;
        this.displayOptions = newValues;
    }

    public String getFormattedValue() {
        String valueString = "";
        if (value == null) return valueString;
        else if (type == FieldType.DROPDOWN && key.equals("memberPayment")) {
            valueString = Currency.formatPrice(value);
        } else if (type == FieldType.DROPDOWN && key.equals("charityOption")) {
            valueString = Charity.getNameForId(value);
        } else {
            valueString = value;
        }
        return valueString;

    }

    public int getLimit() {
        // limit may be null; check hasLimit first, because unboxing null throws
        // NullPointerException.
        return limit;
    }

    public boolean[] getSelectedFlags() {
        return selectedFlags;
    }

    public String[] getDisplayOptions() {
        return displayOptions;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public FieldType getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String[] getOptions() {
        return options;
    }

    public boolean hasLimit() {
        return limit != null;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
