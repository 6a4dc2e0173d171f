/*
 * Continuation that post-processes a task for getting an app set ID. Failures with ApiException
 * status 43000 or 15 become failed results with readable messages. Status 43001, 43002, 43003 or
 * 17 restarts the work on the client's executor and returns the new task instead. Every other task
 * is returned unchanged.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.zzw;

import org.slf4j.helpers.Util;

public final class zzq implements Continuation {
    public final zzr zza;

    public zzq(zzr holder) {
        this.zza = holder;
    }

    @Override
    public final Object then(Task task) {
        zzr holder = this.zza;
        // Only a failed task whose zzd flag is clear is inspected.
        if (!task.isSuccessful() && !((zzw) task).zzd) {
            Exception exception = task.getException();
            if (exception instanceof ApiException) {
                int statusCode = ((ApiException) exception).mStatus.zza;
                // Status codes outside these six fall through and return the original failed task.
                if (statusCode != 43001 && statusCode != 43002 && statusCode != 43003 && statusCode != 17) {
                    if (statusCode == 43000) {
                        return Util.forException(new Exception("Failed to get app set ID due to an internal error. Please try again later."));
                    }
                    if (statusCode == 15) {
                        return Util.forException(new Exception("The operation to get app set ID timed out. Please try again later."));
                    }
                } else {
                    // for these status codes the ID is fetched through the client's own executor instead
                    zzl client = (zzl) holder.zzb;
                    TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                    client.zze.execute(new zzh(client, taskCompletionSource));
                    // The returned task completes only when the source handed to zzh is completed.
                    task = taskCompletionSource.zza;
                }
            }
        }
        return task;
    }
}
