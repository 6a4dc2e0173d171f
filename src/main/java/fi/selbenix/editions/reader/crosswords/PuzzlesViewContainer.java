/*
 * A view group that does not place children in its own onLayout and instead reports layout changes
 * and taps through two callbacks given at construction. onLayoutCallback runs only when the layout
 * bounds change, and onFocusReceived runs when a touch is released on the container.
 */
package fi.selbenix.editions.reader.crosswords;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

@SuppressLint("ViewConstructor")
public final class PuzzlesViewContainer extends ViewGroup
{
	private final Function0<Unit> onFocusReceived;
	private final Function0<Unit> onLayoutCallback;
	public static final int $stable = 8;

	public PuzzlesViewContainer(Context context, final Function0<Unit> onLayoutCallback, final Function0<Unit> onFocusReceived)
	{
		super(context);
		context.getClass();
		onLayoutCallback.getClass();
		onFocusReceived.getClass();
		this.onLayoutCallback = onLayoutCallback;
		this.onFocusReceived = onFocusReceived;
	}

	@Override
	public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
	{
		// A layout pass with unchanged bounds does not call the callback again.
		if(changed)
		{
			this.onLayoutCallback.invoke();
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(final MotionEvent motionEvent)
	{
		if(motionEvent != null)
		{
			// The focus callback runs on the release, so a tap calls it once and a press that ends
			// in a drag also calls it once.
			if(motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				this.onFocusReceived.invoke();
			}
		}
		// The down event is claimed so that the up event is delivered here; other events are reported as unhandled.
		return motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN;
	}
}
