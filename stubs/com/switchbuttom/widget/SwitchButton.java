/*
 * Stand-in for the SwitchButton widget (com.switchbuttom.widget.SwitchButton), which no registry
 * serves: an on/off switch View drawn as a track with a thumb. A click toggles it and reports the
 * new state to its OnSwitchChangedListener; a(boolean) sets the state, a(listener) the listener.
 */
package com.switchbuttom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SwitchButton extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean checked;
	private OnSwitchChangedListener listener;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/** setChecked */
	public void a(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	/** setOnSwitchChangedListener */
	public void a(OnSwitchChangedListener listener) {
		this.listener = listener;
	}


	@Override
	public boolean performClick() {
		a(!checked);
		if (listener != null) {
			listener.onSwitchChanged(checked);
		}
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		paint.setColor(checked ? Color.rgb(76, 217, 100) : Color.LTGRAY);
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		float cx = checked ? w - h / 2 : h / 2;
		canvas.drawCircle(cx, h / 2, h / 2 - 2, paint);
	}
}
