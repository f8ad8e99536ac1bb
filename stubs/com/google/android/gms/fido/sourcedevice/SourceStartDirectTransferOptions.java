/*
 * Stand-in for Play services FIDO's SourceStartDirectTransferOptions: the served play-services-fido
 * versions (20.0.1, 20.1.0, 21.0.0) have no sourcedevice package. Only the constructor that the app's
 * parcel reader calls; the options keep what was read.
 */
package com.google.android.gms.fido.sourcedevice;

import android.accounts.Account;

import java.util.ArrayList;

public class SourceStartDirectTransferOptions {

    private final int callerType;
    private final boolean firstFlag;
    private final ArrayList<Account> accounts;
    private final boolean secondFlag;
    private final String pairingCode;

    public SourceStartDirectTransferOptions(int callerType, boolean firstFlag, ArrayList<Account> accounts,
                                            boolean secondFlag, String pairingCode) {
        this.callerType = callerType;
        this.firstFlag = firstFlag;
        this.accounts = accounts;
        this.secondFlag = secondFlag;
        this.pairingCode = pairingCode;
    }
}
