/*
 * Stand-in for Play services FIDO's SourceDirectTransferResult: the served play-services-fido versions
 * (20.0.1, 20.1.0, 21.0.0) have no sourcedevice package. Only the constructor that the app's parcel
 * reader calls; the result keeps what was read.
 */
package com.google.android.gms.fido.sourcedevice;

import com.google.android.gms.common.api.Status;

public class SourceDirectTransferResult {

    private final Status status;
    private final int result;

    public SourceDirectTransferResult(Status status, int result) {
        this.status = status;
        this.result = result;
    }
}
