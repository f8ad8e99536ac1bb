/*
 * Stand-in for Play services FIDO's SourceStartDirectTransferOptions: the served play-services-fido
 * versions (20.0.1, 20.1.0, 21.0.0) have no sourcedevice package. Only the constructor that the app's
 * parcel reader calls; nothing reads the options back, so they are not kept.
 */
package com.google.android.gms.fido.sourcedevice;

import android.accounts.Account;

import java.util.ArrayList;

public class SourceStartDirectTransferOptions {

    public SourceStartDirectTransferOptions(int callerType, boolean firstFlag, ArrayList<Account> accounts,
                                            boolean secondFlag, String pairingCode) {
    }
}
