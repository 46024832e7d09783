/*
 * Rebuilds a Feature from a SafeParcelReader-encoded Parcel for Android's Parcelable machinery.
 * createFromParcel reads field headers until the end offset given by the object header. It fills
 * fields 1 to 3 by id and skips any others. newArray supplies correctly typed Feature arrays.
 */
package support;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureCreator implements Parcelable.Creator 
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String stringField = null;
        int intField = 0;
        // Values used when a field is absent from the parcel: null string, 0 int and -1 long.
        long longField = -1;
        while (parcel.dataPosition() < end)
        {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header))
            {
                case 1:
                    stringField = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    intField = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    longField = SafeParcelReader.readLong(parcel, header);
                    break;
                // Skipping unknown ids lets parcels that carry extra fields still be read.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Throws if reading did not stop exactly at the end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new Feature(stringField, intField, longField);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Feature[size];
    }
}
