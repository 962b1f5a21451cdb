/*
 * When zza receives an object, casts it to zzdvf and calls its zzbE with the stored zzduk's zza
 * result, cast to zzduy, and its zzb result.
 */
package com.google.android.gms.internal.ads;

final class o00 implements zzbzb {
    private final zzduk a;

    o00(zzduk a) {
        this.a = a;
    }

    @Override
    public final void zza(Object obj) {
        ((zzdvf) obj).zzbE((zzduy) this.a.zza(), this.a.zzb());
    }
}
