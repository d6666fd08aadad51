package com.bralelix.hpc.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The camera's field of view: a translucent wedge opening downward from the top centre. The
 * orientation chooser rotates and moves it.
 */
public class FovView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FovView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.argb(96, 255, 255, 255));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path wedge = new Path();
		wedge.moveTo(getWidth() / 2f, 0);
		wedge.lineTo(getWidth(), getHeight());
		wedge.lineTo(0, getHeight());
		wedge.close();
		canvas.drawPath(wedge, paint);
	}
}
