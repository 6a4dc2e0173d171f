/*
 * Holder of two untyped references; zzq reads zzb as a zzl client.
 */
package com.google.android.gms.internal.appset;

public final class zzr {
    public Object zza;
    public Object zzb;
}
