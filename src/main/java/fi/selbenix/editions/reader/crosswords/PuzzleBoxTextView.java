/*
 * An edit text for a single puzzle box that turns certain keyboard actions into listener calls.
 * The input connection returned to the keyboard is wrapped, so that key events sent through it are
 * inspected after the normal handling runs. Pressing Tab switches orientation, and Delete in a box
 * that was already empty asks the listener to go back. Releasing the Back key before the keyboard
 * handles it clears focus, and the event still reaches the default handling.
 */
package fi.selbenix.editions.reader.crosswords;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Objects;

@SuppressLint("ViewConstructor")
public final class PuzzleBoxTextView extends AppCompatEditText
{
	/**
	 * Required by the constructor, which throws NullPointerException when it is null.
	 */
	private final PuzzleBoxTextViewListener listener;
	public static final int $stable = 8;

	public interface PuzzleBoxTextViewListener
	{
		void switchOrientation();
		void goBack();
		void clearFocus();
	}

	public PuzzleBoxTextView(Context context, PuzzleBoxTextViewListener listener)
	{
		super(context, null);
		context.getClass();
		listener.getClass();
		this.listener = listener;
	}

	@Override
	public android.view.inputmethod.InputConnection onCreateInputConnection(final EditorInfo editorInfo)
	{
		editorInfo.getClass();
		// requireNonNull throws when the base class returns no connection, rather than letting a
		// null input connection be wrapped.
		return new InputConnection(Objects.requireNonNull(super.onCreateInputConnection(editorInfo)), true);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		event.getClass();
		// Only the key release is acted on, so one Back press gives one clearFocus call rather
		// than two.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
		{
			listener.clearFocus();
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Declared as an inner class so it can read the view's current text and reach its listener.
	 */
	public final class InputConnection extends InputConnectionWrapper
	{
		public InputConnection(final android.view.inputmethod.InputConnection inputConnection, final boolean mutable)
		{
			super(inputConnection, mutable);
			inputConnection.getClass();
		}

		@Override
		public boolean sendKeyEvent(final KeyEvent keyEvent)
		{
			keyEvent.getClass();
			// Emptiness is recorded before super.sendKeyEvent, because the delete it forwards may
			// already change the text; a box holding "A" yields false, so deleting that letter
			// does not move back.
			final boolean wasEmpty = String.valueOf(PuzzleBoxTextView.this.getText()).length() == 0;
			final boolean sendKeyEvent = super.sendKeyEvent(keyEvent);
			// 0 = ACTION_DOWN, 61 = KEYCODE_TAB, 67 = KEYCODE_DEL
			if(keyEvent.getAction() == 0)
			{
				final int keyCode = keyEvent.getKeyCode();
				if(keyCode != 61)
				{
					if(keyCode == 67)
					{
						final PuzzleBoxTextView view = PuzzleBoxTextView.this;
						// Deleting in an already empty box moves back to the previous box
						view.post(() -> {
							if(wasEmpty)
							{
								view.listener.goBack();
							}
						});
					}
				}
				else
				{
					listener.switchOrientation();
				}
			}
			return sendKeyEvent;
		}
	}
}
