/*
 * Previews a saved signature image and uploads it. onCreate keeps the ticket map and the file path
 * from the extras, and decodes that file into the image view. ok starts SaveSignatureTask with the
 * path and handler once the network is up and SignatureView.strokeCount reaches two. While
 * uploading is set, both the back button and the back key are refused with a toast; startUploading
 * sets that flag and makes the image blink. cancel returns RESULT_OK with signatured=false, which
 * SignatureActivity treats as "clear the pad and sign again".
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.rennetro.pos.sinature.SignatureView;
import com.rennetro.pos.task.SaveSignatureTask;
import com.rennetro.pos.util.NetworkUtil;
import com.rennetro.pos.util.ResourceUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class ShowSignatureActivity extends Activity {
	public Map ticketMap;
	/**
	 * Static, so it is shared across instances and overwritten by each onCreate.
	 */
	public static String signaturePath;
	boolean uploading;

	/**
	 * Created per instance with this activity and handed to SaveSignatureTask in ok.
	 */
	public Handler handler = new ShowSignatureHandler(this);

	// 标记为上传中，并让签名图片闪烁
	static void startUploading(ShowSignatureActivity activity) {
		activity.uploading = true;
		// Alpha goes from 0 to 1 in 1000 ms and restarts indefinitely, so the image keeps blinking
		// for as long as the animation stays on the view.
		AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
		animation.setDuration(1000L);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		((ImageView) activity.findViewById(ResourceUtil.getResourceId(activity, "id", "img")))
				.setAnimation(animation);
		animation.startNow();
	}

	public void back(View v) {
		if (!uploading)
			finish();
		else
			Toast.makeText(this, "正在上传小票信息，不可中断", Toast.LENGTH_LONG).show();
	}

	public void cancel(View v) {
		Intent intent = new Intent();
		// SignatureActivity reads this flag; false makes it clear the pad and reset its signing
		// state.
		intent.putExtra("signatured", false);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public void ok(View v) {
		if (NetworkUtil.isNetworkConnected(this)) {
			// With fewer than two strokes, e.g. a single tap giving 1, the count is reset to 0 and
			// the user is sent back to re-sign.
			if (SignatureView.strokeCount < 2) {
				SignatureView.strokeCount = 0;
				Toast.makeText(this, "签名笔画太少，请返回重新签名", Toast.LENGTH_SHORT)
						.show();
			} else {
				new SaveSignatureTask(this, "ShowSignatureActivity",
						signaturePath, "", handler).execute();
			}
		} else {
			// The non-cancelable dialog can be closed only through its single button, which is
			// handled by ShowSignatureWirelessSettingsListener.
			AlertDialog.Builder wirelessSettingsDialog = new AlertDialog.Builder(
					this);
			wirelessSettingsDialog.setMessage("请检查网络设置");
			wirelessSettingsDialog.setCancelable(false);
			wirelessSettingsDialog.setPositiveButton("确定",
					new ShowSignatureWirelessSettingsListener(this));
			wirelessSettingsDialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance starts out accepting back presses.
		uploading = false;

		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"showsignature"));

		ticketMap = (Map) getIntent().getSerializableExtra("map");
		signaturePath = getIntent().getStringExtra("path");
		FileInputStream fis;
		try {
			// If the file is missing or unreadable, the image stays empty and the exception
			// message appears as a toast; the activity stays open.
			fis = new FileInputStream(signaturePath);
			((ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "img")))
					.setImageBitmap(BitmapFactory.decodeStream(fis));
			fis.close();
		} catch (FileNotFoundException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back event is intercepted; key repeats and all other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!uploading) {
				result = super.onKeyDown(keyCode, event);
			} else {
				result = false;
				Toast.makeText(this, "正在上传小票信息，不可中断", Toast.LENGTH_LONG).show();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
