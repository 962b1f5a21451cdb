/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the game runtime calls. */
package com.google.android.gms.internal.ads;

public class zzvd {
}
