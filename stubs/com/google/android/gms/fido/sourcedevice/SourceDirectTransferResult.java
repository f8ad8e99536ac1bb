/*
 * Stand-in for Play services FIDO's SourceDirectTransferResult: the served play-services-fido versions
 * (20.0.1, 20.1.0, 21.0.0) have no sourcedevice package. Only the constructor that the app's parcel
 * reader calls; nothing reads the result back, so it is not kept.
 */
package com.google.android.gms.fido.sourcedevice;

import com.google.android.gms.common.api.Status;

public class SourceDirectTransferResult {

    public SourceDirectTransferResult(Status status, int result) {
    }
}
