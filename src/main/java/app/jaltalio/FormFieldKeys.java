/*
 * Field names used as form keys, plus a "$" prefix; the fields are public static but not final, so
 * any code can reassign them and every later reader sees the new value.
 */
package app.jaltalio;

public abstract class FormFieldKeys {
    public static String keyPrefix = "$";
    public static String firstName = "firstName";
    public static String lastName = "lastName";
    public static String addressStreet = "addressStreet";
    public static String addressZip = "addressZip";
    public static String issuingCountry = "issuingCountry";
    public static String birthDate = "birthDate";
    public static String gender = "gender";
    public static String middleName = "middleName";
    public static String documentType = "documentType";
    public static String addressCity = "addressCity";
    public static String addressState = "addressState";
}
