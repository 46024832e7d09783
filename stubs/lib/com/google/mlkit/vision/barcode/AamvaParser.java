package com.google.mlkit.vision.barcode;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the ML Kit stand-in (ML Kit is not served here): reads the AAMVA data of a driver
 * licence or ID card barcode. The data starts with "@", then a header "ANSI " (or "AAMVA"), the
 * issuer number, the standard's version, from version 2 on the jurisdiction's version, the
 * number of subfiles and for each its type ("DL", "ID", ...), offset and length. The licence
 * subfile holds elements of a three-letter id and a value, each ended by a line feed; a carriage
 * return ends the subfile.
 */
final class AamvaParser {
    private static final Pattern SUBFILE_START = Pattern.compile("(DL|ID)(?=D[A-Z]{2})");
    private static final Pattern GIVEN_NAME_SEPARATORS = Pattern.compile("[,\\s]+");
    private static final Pattern FULL_NAME_SEPARATORS = Pattern.compile("\\s*[,$]\\s*");

    private AamvaParser() {
    }

    /** The licence fields of the data, or null if it is not AAMVA licence or ID card data. */
    static Barcode.DriverLicense parse(String text) {
        if (text == null || !text.startsWith("@")) {
            return null;
        }
        int header = text.indexOf("ANSI ");
        if (header < 0) {
            header = text.indexOf("AAMVA");
        }
        if (header < 0 || header > 10) {
            return null;
        }
        int position = header + 5;

        String documentType = null;
        String subfile = null;
        try {
            int version = Integer.parseInt(text.substring(position + 6, position + 8));
            position += 8;
            if (version >= 2) {
                position += 2;
            }
            int entries = Integer.parseInt(text.substring(position, position + 2));
            position += 2;
            for (int i = 0; i < entries && subfile == null; i++) {
                String type = text.substring(position, position + 2);
                int offset = Integer.parseInt(text.substring(position + 2, position + 6));
                int length = Integer.parseInt(text.substring(position + 6, position + 10));
                position += 10;
                if ((type.equals("DL") || type.equals("ID")) && text.startsWith(type, offset)) {
                    documentType = type;
                    subfile = text.substring(offset + 2, Math.min(text.length(), offset + length));
                }
            }
        } catch (RuntimeException e) {
            // A malformed header: look for the subfile itself below.
        }
        if (subfile == null) {
            Matcher matcher = SUBFILE_START.matcher(text);
            if (!matcher.find(Math.min(position, text.length()))) {
                return null;
            }
            documentType = matcher.group(1);
            subfile = text.substring(matcher.end());
        }
        int end = subfile.indexOf('\r');
        if (end >= 0) {
            subfile = subfile.substring(0, end);
        }

        Map<String, String> elements = new HashMap<>();
        for (String element : subfile.split("\n")) {
            if (element.length() > 3) {
                String id = element.substring(0, 3);
                String value = element.substring(3).trim();
                if (!elements.containsKey(id) && !value.isEmpty()) {
                    elements.put(id, value);
                }
            }
        }

        // Names: family, first and middle name elements; older versions have the given names
        // together (DCT) or the whole name (DAA: family, first, middle).
        String[] givenNames = split(elements.get("DCT"), GIVEN_NAME_SEPARATORS);
        String[] fullName = split(elements.get("DAA"), FULL_NAME_SEPARATORS);

        Barcode.DriverLicense licence = new Barcode.DriverLicense();
        licence.documentType = documentType;
        licence.lastName = first(elements.get("DCS"), elements.get("DAB"), part(fullName, 0));
        licence.firstName = first(elements.get("DAC"), part(givenNames, 0), part(fullName, 1));
        licence.middleName = first(elements.get("DAD"), rest(givenNames), part(fullName, 2));
        licence.birthDate = elements.get("DBB");
        licence.gender = elements.get("DBC");
        licence.addressStreet = elements.get("DAG");
        licence.addressCity = elements.get("DAI");
        licence.addressState = elements.get("DAJ");
        licence.addressZip = elements.get("DAK");
        licence.issuingCountry = elements.get("DCG");
        return licence;
    }

    private static String[] split(String names, Pattern separators) {
        return names == null ? new String[0] : separators.split(names.trim());
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : null;
    }

    /** The names after the first, joined by spaces, or null if there are none. */
    private static String rest(String[] parts) {
        if (parts.length < 2) {
            return null;
        }
        StringBuilder names = new StringBuilder(parts[1]);
        for (int i = 2; i < parts.length; i++) {
            names.append(' ').append(parts[i]);
        }
        return names.toString();
    }

    private static String first(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.isEmpty()) {
                return candidate;
            }
        }
        return null;
    }
}
