/*
 * Declares one Binder interface method that receives a Bundle and may throw RemoteException when
 * it is called across processes.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface BundleListener extends IInterface {
    void onBundle(Bundle bundle) throws RemoteException;
}
