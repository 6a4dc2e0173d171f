/*
 * Looks up the Google Play services app set ID and delivers it as a Single of AppSetInfo. The
 * task's failure listener and onErrorReturn both turn problems into AppSetInfo.Companion.empty(),
 * so subscribers get an empty value instead of an error. Results are observed on the UiScheduler
 * scheduler.
 */
package fi.selbenix.common.playservices;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import fi.selbenix.common.rx.UiScheduler;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.SingleEmitter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppSetIdProvider {
    public static final AppSetIdProvider INSTANCE = new AppSetIdProvider();

    private AppSetIdProvider() {
    }

    /**
     * On success, copies the ID and its scope from the Play services result into the emitted
     * AppSetInfo.
     */
    private static final Unit appSetIdentifier$lambda$0$0(SingleEmitter singleEmitter, AppSetIdInfo appSetIdInfo) {
        String id = appSetIdInfo.getId();
        singleEmitter.onSuccess(new AppSetInfo(id, appSetIdInfo.getScope()));
        return Unit.INSTANCE;
    }

    private static final void appSetIdentifier$lambda$0$1(Function1 function1, Object p0) {
        function1.invoke(p0);
    }

    /**
     * Any error reaching the stream is replaced by the empty value.
     */
    private static final AppSetInfo appSetIdentifier$lambda$1(Throwable th) {
        return AppSetInfo.Companion.empty();
    }


    public final Single<AppSetInfo> appSetIdentifier(final Context context) {
        Single<AppSetInfo> simpleObserveOn = Single.<AppSetInfo>create(singleEmitter -> {
            AppSetIdClient client = AppSet.getClient(context);
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            Function1 function1 = appSetIdInfo -> appSetIdentifier$lambda$0$0(singleEmitter, (AppSetIdInfo) appSetIdInfo);
            // Both listeners run on the main thread, and the success listener passes the result
            // through the function built just above.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, o -> appSetIdentifier$lambda$0$1(function1, o));
            final SingleEmitter singleEmitter2 = singleEmitter;
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new OnFailureListener() {
                @Override
                public final void onFailure(@NonNull Exception e) {
                    // A failed lookup is reported as a success with an empty value, not as an
                    // error.
                    singleEmitter2.onSuccess(AppSetInfo.Companion.empty());
                }
            });
        })
                .onErrorReturn((error) -> appSetIdentifier$lambda$1((Throwable) error))
                .observeOn(UiScheduler.INSTANCE.getScheduler());
        return simpleObserveOn;
    }
}
