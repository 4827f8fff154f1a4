/*
 * Passes a result Bundle from one thread to another that waits for it with a timeout. zza(Bundle)
 * stores the bundle and wakes a waiter, and zzb(long) blocks until that happens or the timeout
 * ends. zza(long) then pulls the String stored under key "r" out of it. The reference zza also
 * serves as the lock that guards both fields.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

public final class zzk extends zzq {
    private final AtomicReference<Bundle> zza = new AtomicReference();
    /**
     * Set once a result has been delivered, so a waiter that arrives late skips wait(); it is read
     * and written only under the zza lock.
     */
    private boolean zzb;

    public final String zza(long timeoutMs) {
        return zza(zzb(timeoutMs), String.class);
    }

    // Waits up to the given time for a result bundle unless one has already arrived.
    public final Bundle zzb(long timeoutMs) {
        Bundle bundle;
        synchronized (zza) {
            // A timeout of 0 waits with no limit. After a timeout the stored value is still read,
            // which gives null if nothing arrived; an interrupt also gives null.
            if (!zzb) {
                try {
                    zza.wait(timeoutMs);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            bundle = (Bundle) zza.get();
        }
        return bundle;
    }

    @Override
    public final void zza(Bundle bundle) {
        synchronized (zza) {
            try {
                zza.set(bundle);
                zzb = true;
            } finally {
                // Placed in finally so a waiting thread is notified even if storing fails; notify
                // wakes only one waiter.
                zza.notify();
            }
        }
    }

    public static <T extends Object> T zza(Bundle b, Class<T> cls) {
        T t = null;
        // A null bundle and a missing "r" value both give null. A value of the wrong type is
        // logged under tag AM and the ClassCastException is rethrown, so zza(long) can throw if
        // "r" holds, say, an Integer.
        if (b == null) {
            return t;
        }
        Object obj = b.get("r");
        if (obj == null) {
            return t;
        }
        try {
            return cls.cast(obj);
        } catch (ClassCastException e) {
            String canonicalName = cls.getCanonicalName();
            String canonicalName2 = obj.getClass().getCanonicalName();
            Log.w("AM", String.format(new StringBuilder((22 + String.valueOf("r").length()) + String.valueOf(canonicalName).length() + String.valueOf(canonicalName2).length()).append("Unexpected object type. Expected, Received").append(": %s, %s").toString(), new Object[]{canonicalName, canonicalName2}), e);
            throw e;
        }
    }
}
