/*
 * Runs CronetProviderInstaller.zza on the stored context and completes the stored
 * TaskCompletionSource, with a null result when that call returns or with the thrown exception
 * when it fails.
 */
package com.google.android.gms.net;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zza implements Runnable {
    public final Context zza;
    public final TaskCompletionSource zzb;

    public zza(Context appContext, TaskCompletionSource taskCompletionSource) {
        this.zza = appContext;
        this.zzb = taskCompletionSource;
    }

    @Override // java.lang.Runnable
    public final void run() {
        GoogleApiAvailabilityLight googleApiAvailabilityLight = CronetProviderInstaller.zzb;
        Context context = this.zza;
        TaskCompletionSource taskCompletionSource = this.zzb;
        try {
            CronetProviderInstaller.zza(context);
            taskCompletionSource.setResult(null);
        } catch (Exception e) {
            // Catching Exception also covers unchecked failures, so the task is completed on every
            // path except an Error.
            taskCompletionSource.setException(e);
        }
    }
}
