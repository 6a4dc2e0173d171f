/*
 * Times one operation and, when closed, may report it as a single MethodInvocation through a
 * process-wide zzc instance created on first use. The constructor captures wall-clock and uptime
 * starting points, and zzf holds the status code, which stays 13 unless a caller changes it before
 * close. close() samples with probability zze, skips reporting while the manager's stored time is
 * within 30 minutes, and otherwise logs and attaches a zzb failure listener on the main thread.
 */
package com.google.android.gms.net;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.zzw;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

public final class zzd implements AutoCloseable {
    public final Context zzd;
    public final int zzc_2;
    public final float zze;
    public final long zza = System.currentTimeMillis();
    public final long zzb;
    public int zzf = 13;

    public zzd(Context context, int methodKey, float sampleRate) {
        this.zzb = SystemClock.uptimeMillis();
        this.zzc_2 = methodKey;
        this.zzd = context;
        this.zze = sampleRate;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        Context context = this.zzd;
        // Double-checked locking on zzc.zzd creates the shared instance once, and later closes
        // skip the lock.
        if (zzc.zzb == null) {
            synchronized (zzc.zzd) {
                if (zzc.zzb == null) {
                    zzc.zzb = new zzc(context);
                }
            }
        }
        zzc cronetTelemetryManager = zzc.zzb;
        int statusCode = this.zzf;
        long currentTimeMillis = System.currentTimeMillis();
        // Elapsed time comes from the uptime clock, so wall-clock changes don't skew it; it is
        // cast to int for the record.
        long uptimeMillis = SystemClock.uptimeMillis() - this.zzb;
        // nextFloat is in [0, 1), so a zze of 0 never logs, 1.0 always does, and 0.25 logs about
        // one close in four.
        if (ThreadLocalRandom.current().nextFloat() < this.zze) {
            synchronized (cronetTelemetryManager) {
                // Skip logging within 30 minutes of the recorded timestamp
                if (cronetTelemetryManager.zza.get() == -1 || SystemClock.uptimeMillis() - cronetTelemetryManager.zza.get() > 1800000) {
                    TelemetryData telemetryData = new TelemetryData(0, Arrays.asList(new MethodInvocation[]{new MethodInvocation(this.zzc_2, statusCode, -1, this.zza, currentTimeMillis, null, null, 368, (int) uptimeMillis)}));
                    zzw log = cronetTelemetryManager.zzc.log(telemetryData);
                    zzb telemetryFailureListener = new zzb(cronetTelemetryManager);
                    log.addOnFailureListener(TaskExecutors.MAIN_THREAD, telemetryFailureListener);
                }
            }
        }
    }
}
