package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's Barcode (ML Kit is not served here): one barcode found in an image, with
 * the kind of data it holds and, for driver licences and ID cards, their fields.
 */
public class Barcode {
    /** The PDF417 format. */
    public static final int FORMAT_PDF417 = 2048;
    /** Data of no kind the stand-in reads. */
    public static final int TYPE_UNKNOWN = 0;
    /** Driver licence or ID card data (AAMVA). */
    public static final int TYPE_DRIVER_LICENSE = 12;

    private final int valueType;
    private final DriverLicense driverLicense;

    Barcode(int valueType, DriverLicense driverLicense) {
        this.valueType = valueType;
        this.driverLicense = driverLicense;
    }

    public int getValueType() {
        return valueType;
    }

    /** The licence fields, or null if the barcode holds no licence data. */
    public DriverLicense getDriverLicense() {
        return driverLicense;
    }

    /**
     * The fields of a driver licence or ID card, as the card's data writes them (dates as
     * MMDDCCYY on US cards, gender as a code: 1 male, 2 female), or null when missing.
     */
    public static class DriverLicense {
        String addressCity;
        String addressState;
        String addressStreet;
        String addressZip;
        String birthDate;
        String documentType;
        String firstName;
        String gender;
        String issuingCountry;
        String lastName;
        String middleName;

        DriverLicense() {
        }

        public String getAddressCity() {
            return addressCity;
        }

        public String getAddressState() {
            return addressState;
        }

        public String getAddressStreet() {
            return addressStreet;
        }

        public String getAddressZip() {
            return addressZip;
        }

        public String getBirthDate() {
            return birthDate;
        }

        /** "DL" for a driver licence, "ID" for an ID card. */
        public String getDocumentType() {
            return documentType;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getGender() {
            return gender;
        }

        public String getIssuingCountry() {
            return issuingCountry;
        }

        public String getLastName() {
            return lastName;
        }

        public String getMiddleName() {
            return middleName;
        }
    }
}
