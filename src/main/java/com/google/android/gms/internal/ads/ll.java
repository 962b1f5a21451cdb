/*
 * Holds a zzvd and, when zza receives an observer, passes it to that observer's zzk.
 */
package com.google.android.gms.internal.ads;

final class ll implements zzuf {
    private final zzvd a;

    ll(zzvd a) {
        this.a = a;
    }

    @Override
    public final void zza(zzvz observer) {
        observer.zzk(this.a);
    }
}
