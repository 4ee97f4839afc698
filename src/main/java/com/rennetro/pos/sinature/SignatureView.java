package com.rennetro.pos.sinature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 签名板：手指画出的笔画画在一张位图上，可清除，可存成 PNG 文件。
 */
public class SignatureView extends View {
	/** 当前签名的笔画数。 */
	public static int strokeCount;
	private Bitmap bitmap;
	private Canvas canvas;
	private final Path path = new Path();
	private final Paint paint = new Paint();
	private float lastX;
	private float lastY;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
	}

	public void initCanvas(int width, int height) {
		bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		strokeCount = 0;
		invalidate();
	}

	public void clear() {
		path.reset();
		if (canvas != null) {
			canvas.drawColor(Color.WHITE);
		}
		strokeCount = 0;
		invalidate();
	}

	/**
	 * 把签名存成 PNG 文件，返回文件路径；失败时返回 null。
	 */
	public String saveSignature() {
		if (bitmap == null) {
			return null;
		}
		File file = new File(getContext().getCacheDir(), "signature.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		if (bitmap != null) {
			c.drawBitmap(bitmap, 0, 0, null);
		}
		c.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.reset();
			path.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			if (canvas != null) {
				canvas.drawPath(path, paint);
			}
			path.reset();
			strokeCount++;
			break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}
}
