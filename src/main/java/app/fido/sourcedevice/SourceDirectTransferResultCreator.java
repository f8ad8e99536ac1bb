/*
 * Rebuilds a SourceDirectTransferResult from a SafeParcel-encoded Parcel. validateObjectHeader
 * gives the end position. The loop then reads field headers, taking a Status from field 1 and an
 * int from field 2 and skipping any other id, until the position reaches end. A field the parcel
 * lacks keeps its default: null status or 0.
 */
package app.fido.sourcedevice;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fido.sourcedevice.SourceDirectTransferResult;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SourceDirectTransferResultCreator implements android.os.Parcelable.Creator
{

    public SourceDirectTransferResultCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
        int intValue = 0;
        Status status = null;
        do
        {
            if(parcel.dataPosition() >= end)
            {
                // Checks that reading stopped exactly at end before the result is built.
                SafeParcelReader.ensureAtEnd(parcel, end);
                return new SourceDirectTransferResult(status, intValue);
            }
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1:
                status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
                break;

            case 2:
                intValue = SafeParcelReader.readInt(parcel, header);
                break;
            }
        } while(true);
    }

    @Override
    public final Object[] newArray(int i)
    {
        // Returns an all-null array of length i for Parcelable typed-array reads.
        return new SourceDirectTransferResult[i];
    }
}
