/*
 * Decodes SourceStartDirectTransferOptions from a SafeParcel-encoded Parcel with the same header
 * loop. Field 1 is an int, 2 and 4 are booleans, 3 is a typed list of Account and 5 is a string.
 * Any other field id is skipped using its encoded header, so unknown fields do not stop the read.
 * A field the parcel lacks keeps its default of 0, false or null.
 */
package app.fido.sourcedevice;

import android.accounts.Account;
import android.os.Parcel;

import com.google.android.gms.fido.sourcedevice.SourceStartDirectTransferOptions;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SourceStartDirectTransferOptionsCreator implements android.os.Parcelable.Creator
{

    public SourceStartDirectTransferOptionsCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int intValue = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        String pairingCode = null;
        ArrayList accounts = null;
        do
        {
            if(parcel.dataPosition() >= end)
            {
                SafeParcelReader.ensureAtEnd(parcel, end);
                // Arguments follow field-id order, 1 through 5.
                return new SourceStartDirectTransferOptions(intValue, firstFlag, accounts, secondFlag, pairingCode);
            }
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header))
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1:
                intValue = SafeParcelReader.readInt(parcel, header);
                break;

            case 2:
                firstFlag = SafeParcelReader.readBoolean(parcel, header);
                break;

            case 3:
                // Builds each element with Account.CREATOR; accounts stays null if field 3 never
                // appears.
                accounts = SafeParcelReader.createTypedList(parcel, header, Account.CREATOR);
                break;

            case 4:
                secondFlag = SafeParcelReader.readBoolean(parcel, header);
                break;

            case 5:
                pairingCode = SafeParcelReader.createString(parcel, header);
                break;
            }
        } while(true);
    }

    @Override
    public final Object[] newArray(int i)
    {
        // Returns an all-null array of length i.
        return new SourceStartDirectTransferOptions[i];
    }
}
