/*
 * Watches a box's edit text, cuts its content down to the most recently typed character and passes
 * the resulting text to a callback. The field is held only weakly, so the watcher does not keep
 * the view alive. Changes are handled only while the field has focus or after it has been
 * collected.
 */
package fi.selbenix.editions.reader.crosswords;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PuzzleViewTextWatcher implements TextWatcher
{
	private final WeakReference<AppCompatEditText> editText;
	private final Function1<String, Unit> textChangedCallback;
	public static final int $stable = 8;

	public PuzzleViewTextWatcher(final AppCompatEditText appCompatEditText, final Function1<String, Unit> textChangedCallback)
	{
		appCompatEditText.getClass();
		textChangedCallback.getClass();
		this.textChangedCallback = textChangedCallback;
		this.editText = new WeakReference<>(appCompatEditText);
	}

	public void afterTextChanged(final Editable editable)
	{
	}

	public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after)
	{
	}

	public void onTextChanged(CharSequence charSequence, final int start, final int before, final int count)
	{
		final AppCompatEditText appCompatEditText = this.editText.get();
		// If the view has been collected this check still passes, and the callback at the end then
		// receives the text "null".
		if(appCompatEditText == null || appCompatEditText.hasFocus())
		{
			if(charSequence != null)
			{
				// Keep only the last typed character in the box
				if(charSequence.length() >= 2)
				{
					// The reference is fetched again before every step, since the view may be
					// collected between them.
					TextView textView = this.editText.get();
					if(textView != null)
					{
						// The watcher removes itself before setText, because otherwise setText
						// would call onTextChanged again from inside this call; it is added back
						// once the text and cursor are set.
						textView.removeTextChangedListener(this);
					}
					textView = this.editText.get();
					if(textView != null)
					{
						textView.setText(charSequence.toString().substring(charSequence.length() - 1, charSequence.length()));
					}
					textView = this.editText.get();
					if(textView != null)
					{
						((EditText)textView).setSelection(1);
					}
					textView = this.editText.get();
					if(textView != null)
					{
						textView.addTextChangedListener(this);
					}
				}
				final Function1<String, Unit> textChangedCallback = this.textChangedCallback;
				final AppCompatEditText currentEditText = this.editText.get();
				// The callback gets the field's text after the trim, not the longer charSequence
				// passed into this method.
				textChangedCallback.invoke(String.valueOf(currentEditText != null ? currentEditText.getText() : null));
			}
		}
	}
}
