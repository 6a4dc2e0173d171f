/*
 * Executor that posts each command to the main thread's Looper through one Handler, created once
 * when the class loads.
 */
package fi.selbenix.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UiThreadExecutor implements Executor {
	public static final UiThreadExecutor INSTANCE = new UiThreadExecutor();

	private UiThreadExecutor() {
	}

	/**
	 * If creating the handler throws, it stays null and execute silently drops every command.
	 */
	private static final Handler handler = getHandler();

	@Nullable
	private static final Handler getHandler() {
		Handler handler;

		try {
			handler = new Handler(Looper.getMainLooper());
		} catch (Exception e) {
			handler = null;
		}

		return handler;
	}

	@Override
	public void execute(@NotNull Runnable command) {
		Handler handler = UiThreadExecutor.handler;
		if (handler != null) {
			// The command is queued and runs later, even when execute is already called on the
			// main thread.
			handler.post(command);
		}
	}
}
