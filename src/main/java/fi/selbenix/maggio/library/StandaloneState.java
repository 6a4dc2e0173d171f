/*
 * Holds the app's lifecycle state as an observable that always has a current value, starting at
 * Uninitialized. Calls for failures, readiness, a missing SD card, waiting for config, reset and
 * app updates each push a new state.
 */
package fi.selbenix.maggio.library;

import androidx.annotation.NonNull;

import fi.selbenix.common.rx.CurrentValueObservable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import java.util.LinkedHashSet;
import java.util.Set;

public final class StandaloneState {
    private final Set<String> initErrorsSent = new LinkedHashSet<>();
    private final BehaviorSubject<AppState> appStateSubject = BehaviorSubject.createDefault(AppState.Uninitialized.INSTANCE);
    private final CurrentValueObservable<AppState> state = new CurrentValueObservable<>(appStateSubject);
    private StandaloneApp standaloneApp;

    public CurrentValueObservable<AppState> getState() {
        return state;
    }

    public void onAppInitializationFailed(String errorCode) {
        // Each error code is reported at most once per instance, but a RecoverableError is emitted
        // every time: code E1 failing twice gives one report and two emissions. reset leaves this
        // set intact.
        if (!initErrorsSent.contains(errorCode)) {
            Librarian.reportError("App initialization failed with code " + errorCode, null);
            initErrorsSent.add(errorCode);
        }
        appStateSubject.onNext(new AppState.RecoverableError(errorCode));
    }

    public void onAppReadyToLaunch() {
        appStateSubject.onNext(AppState.Ok.INSTANCE);
    }

    public void reset() {
        standaloneApp = null;
        appStateSubject.onNext(AppState.Uninitialized.INSTANCE);
    }

    public void setSdCardMissing() {
        appStateSubject.onNext(AppState.SdCardMissing.INSTANCE);
    }

    public void setWaitingForAppconfig() {
        appStateSubject.onNext(AppState.Waiting.INSTANCE);
    }

    public void update(@NonNull StandaloneApp standaloneApp) {
        this.standaloneApp = standaloneApp;
        appStateSubject.onNext(AppState.Waiting.INSTANCE);
    }
}
