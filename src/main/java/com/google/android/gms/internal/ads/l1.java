/*
 * Listens for failed connections and passes each one to the stored zzbcb by calling its zzd with a
 * new RuntimeException("Connection failed."); the owner argument is not kept.
 */
package com.google.android.gms.internal.ads;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.BaseGmsClient;

final class l1 implements BaseGmsClient.BaseOnConnectionFailedListener {
    final zzbcb a;

    l1(zzami owner, zzbcb callback) {
        this.a = callback;
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult result) {
        this.a.zzd(new RuntimeException("Connection failed."));
    }
}
