/*
 * Form for raising a personal limit. The user enters a social security card number and photographs
 * two documents, a social security card and a driving license, with the camera app. Each photo is
 * written to a timestamped file under MyImage on external storage, Base64-encoded and sent by
 * UploadPicTask along with its picType. submit starts PromoteLimitTask only after both upload
 * flags read "true". onCreate starts UserAuthInfoTask2, and setSecurityState, markPicUploaded and
 * resetUploadState are public so other classes can update the form; nothing here calls them.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.PromoteLimitTask;
import com.rennetro.pos.task.UploadPicTask;
import com.rennetro.pos.task.UserAuthInfoTask2;
import com.rennetro.pos.util.FileUtil;
import com.rennetro.pos.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PromotePersonLimitActivity extends Activity {
	private RelativeLayout securityLayout, licenseLayout;
	private ImageView securityPic, dlicensePic;
	private EditText securityNumEdit;
	private Button submitButton;
	/**
	 * 拍照图片的保存路径
	 */
	private String capturePhotoPath;
	private String picType;
	private Bitmap photoBitmap;
	/**
	 * Built from the external storage root when the activity object is created. It ends in a slash
	 * so file names can be appended directly.
	 */
	public String imageDirPath = Environment.getExternalStorageDirectory().toString() + "/MyImage/";
	public File imageDirFile;
	/**
	 * 实际存储的路径
	 */
	public String imagePath;

	private String securityNum = "";

	/**
	 * Upload flags are held as the strings "true" and "false" and compared with equals.
	 */
	private String hasSecurityPic = "false";
	private String hasLicensePic = "false";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity may be destroyed while the camera app is open. Restoring capturePhotoPath
		// and picType lets onActivityResult find the photo and label its upload.
		if (savedInstanceState != null) {
			capturePhotoPath = savedInstanceState.getString("capturePhotoPath");
			picType = savedInstanceState.getString("picType");
		}
		setContentView(ResourceUtil.getResourceId(this, "layout", "layout_promote_plimit_activity"));
		securityLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "securityLayout"));
		licenseLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "licenseLayout"));
		securityPic = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "securityPic"));
		dlicensePic = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "dlicensePic"));
		securityNumEdit = (EditText) findViewById(ResourceUtil.getResourceId(this, "id", "securityNumTxt"));
		submitButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "submitBtn"));
		securityPic.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "unupload_icon"));
		dlicensePic.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "unupload_icon"));
		UserAuthInfoTask2 task = new UserAuthInfoTask2(this, "person");
		task.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("capturePhotoPath", capturePhotoPath);
		outState.putString("picType", picType);
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		// finish only schedules the close, so the folder deletion below still runs and removes the
		// MyImage folder held in imageDirFile.
		finish();
		FileUtil.deleteDir(imageDirFile);
	}

	/**
	 * 上传社保卡照片
	 * 
	 * @param view
	 */
	public void uploadSecurityPic(View view) {
		picType = "SocialSecPic";
		uploadPic();
	}

	/**
	 * 上传驾驶证照片
	 * 
	 * @param view
	 */
	public void uploaddlicensePic(View view) {
		picType = "DrivingLicPic";
		uploadPic();
	}

	/**
	 * 提交申请
	 * 
	 * @param view
	 */
	public void submit(View view) {
		securityNum = securityNumEdit.getText().toString();
		// The checks run in order: a number must be entered, then both pictures must be marked.
		// For example, with a number and only the security picture marked, hasLicensePic is still
		// "false" and the toast is shown.
		if (securityNum.equals("")) {
			Toast.makeText(this, "请填写社保卡号", Toast.LENGTH_SHORT).show();
		} else if (hasSecurityPic.equals("false")
				|| hasLicensePic.equals("false")) {
			Toast.makeText(this, "请先上传图片", Toast.LENGTH_SHORT).show();
		} else {
			// The last argument is an empty string for the person form.
			PromoteLimitTask task = new PromoteLimitTask(this, "person",
					securityNum, "");
			task.execute();
		}
	}

	/**
	 * 调用相机拍照上传图片
	 */
	public void uploadPic() {
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		// The name is a 14-digit timestamp with one-second resolution plus .jpg, so two shots
		// taken in the same second get the same path.
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String imageFileName = timestampFormat.format(new Date()) + ".jpg";
        imageDirFile = new File(imageDirPath);
        if (!imageDirFile.exists()) {
			imageDirFile.mkdirs();
		}
		
		File file = new File(imageDirPath, imageFileName);
		// onActivityResult reads the photo back from this path, not from the returned Intent.
		capturePhotoPath = imageDirPath + imageFileName;
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(getImageByCamera, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String photoPath = null;
		ContentResolver resolver = getContentResolver();
		if (requestCode == 1) {
			try {
				System.out.println("newCapturePhotoPath333" + capturePhotoPath);
				String newCapturePhotoPath = capturePhotoPath;
				File imageFile = new File(newCapturePhotoPath);
				// If the camera wrote no file, for example after a cancelled shot, the method
				// returns before any upload.
				if (!imageFile.exists()) {
					return;
				}
				photoPath = capturePhotoPath;
				photoBitmap = FileUtil.decodeBitmap(imageFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		imagePath = photoPath;
		// The picture is encoded from its file path, not from photoBitmap.
		String imageBase64Str = FileUtil.encodeFile(imagePath);
		SessionManager.getInstance(this);
		String phoneNumber = SessionManager.getPhoneNumber();
		String type = picType;
		// Sends the session phone number, the Base64 text and the current picType, such as
		// "SocialSecPic". The fifth argument is passed as "4".
		UploadPicTask task = new UploadPicTask(this, phoneNumber,imageBase64Str, type, "4");
		task.execute();
	}
	
	/**
	 * 重置是否已上传图片的状态位
	 */
	public final void resetUploadState() {
		// Both flags go back to "false", so submit refuses until markPicUploaded runs again for
		// each picture.
		hasSecurityPic = "false";
		hasLicensePic = "false";
	}

	/**
	 * 根据图片类型标注该图片已上传
	 * 
	 * @param picType
	 */
	public final void markPicUploaded(String picType) {
		// Expects the name with its .jpg suffix, such as "SocialSecPic.jpg". Any other value
		// changes nothing.
		if (picType.equals("SocialSecPic.jpg")) {
			hasSecurityPic = "true";
			securityPic.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "upload_icon"));
		} else if (picType.equals("DrivingLicPic.jpg")) {
			hasLicensePic = "true";
			dlicensePic.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "upload_icon"));
		}
	}

	/**
	 * 设置身份信息层的状态
	 * 
	 * @param authState
	 *            : 为"0"时可编辑并提交，否则只读
	 */
	public final void setSecurityState(String authState, String securityNum) {
		securityNumEdit.setText(securityNum);
		// Only "0" makes the form editable. The read-only branch shows both upload icons but
		// leaves hasSecurityPic and hasLicensePic unchanged.
		if (authState.equals("0")) {
			securityLayout.setClickable(true);
			licenseLayout.setClickable(true);
			submitButton.setVisibility(View.VISIBLE);
			securityNumEdit.setEnabled(true);
		} else {
			securityLayout.setClickable(false);
			licenseLayout.setClickable(false);
			submitButton.setVisibility(View.INVISIBLE);
			securityPic.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "upload_icon"));
			dlicensePic.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "upload_icon"));
			securityNumEdit.setEnabled(false);
		}
	}

}
