// Stand-in for AdMob's OnPaidEventListener: only named as a type.
package com.google.android.gms.ads;

public interface OnPaidEventListener {}
