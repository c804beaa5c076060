/*
 * Rebuilds a Feature from a SafeParcel-encoded Parcel. It reads tagged fields until the object's
 * end position, then builds the Feature from whatever fields were found.
 */
package app.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // Returns the position where this object's data ends, and the loop below reads field
        // headers until it gets there.
        int originalPosition = SafeParcelReader.validateObjectHeader(parcel);
        // These defaults stand when a field is absent: version 0, versionLong -1 and name null.
        int version = 0;
        long versionLong = -1L;
        String name = null;

        while (parcel.dataPosition() < originalPosition)
        {
            int param = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(param))
            {
                case 1:
                    name = SafeParcelReader.createString(parcel, param);
                    break;
                case 2:
                    version = SafeParcelReader.readInt(parcel, param);
                    break;
                case 3:
                    versionLong = SafeParcelReader.readLong(parcel, param);
                    break;
                default:
                    // Field ids not listed above are skipped over by their encoded length, so the
                    // loop still reaches the end of the object.
                    SafeParcelReader.skipUnknownField(parcel, param);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, originalPosition);
        return new Feature(name, version, versionLong);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new Feature[size];
    }
}
