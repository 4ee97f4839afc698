/*
 * Collects a vendor's social security card number, business license number and six document photos
 * for a limit request. onCreate loads the form, sets every photo icon to unupload_icon and starts
 * UserAuthInfoTask2 for "vendor". showVendorInfo, resetUploadFlags and markPicUploaded are public
 * methods that update the form and the upload flags. Tapping a photo row calls uploadPic, which
 * picks a base name from the view tag and opens the camera on a timestamped file. onActivityResult
 * encodes that file and starts UploadPicTask. submit starts PromoteLimitTask only once both
 * numbers are filled and all six "true"/"false" flags read "true".
 */
package com.rennetro.pos.activity;

import android.app.Activity;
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

public class PromoteVendorLimitActivity extends Activity{
	
	/**
	 * Tap targets for the six photos; showVendorInfo turns their clickability on or off as a
	 * group.
	 */
	private RelativeLayout bLicenseLayout, aLicenseLayout, securityLayout, licenseLayout, poutLayout, pInLayout;
	/**
	 * Each view shows unupload_icon until markPicUploaded or a locked status in showVendorInfo
	 * switches it to upload_icon.
	 */
	private ImageView bLicensePic, alicensePic, securityPic, dlicensePic, pOutPic, pInPic;
	private EditText securityNumTxt, bLicenseNumTxt;
	private Button submitBtn;
	
	/**
	 * Holds the clicked view's tag, "1" to "6", and is saved in onSaveInstanceState along with
	 * capturePhotoPath and picName.
	 */
	private String picType;
	/**
	 * Full path the camera is told to write to; onActivityResult reads the photo from here,
	 * because the file location is set through EXTRA_OUTPUT rather than returned in the result.
	 */
	private String capturePhotoPath;
	/**
	 * Ends with a slash, so appending a file name gives a full path, e.g. picDir + "x.jpg".
	 */
	public String picDir = Environment.getExternalStorageDirectory()
			.toString() + "/MyImage/";
	/**
	 * Assigned only in uploadPic, so back passes null to deleteDir if no photo was taken.
	 */
	public File imageDir;
	private String picPath;
	private Bitmap picBitmap;
	
	// 图片是否上传成功
	private String businessLicUploaded = "false";
	/**
	 * Like the flag above, these are strings compared with equals("false") in submit, not
	 * booleans.
	 */
	private String companyBankUploaded = "false";
	private String socialSecUploaded = "false";
	private String drivingLicUploaded = "false";
	private String businessPlaceUploaded = "false";
	private String businessStoreUploaded = "false";
	/**
	 * Base name without extension, chosen in uploadPic from the tag, e.g. tag "3" gives
	 * "SocialSecPic".
	 */
	private String picName;
	private String securityNum = "";
	private String licenseNum = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity can be recreated while the camera is open; restoring these keeps
		// onActivityResult from seeing a null path and name.
		if (savedInstanceState != null) {
			capturePhotoPath = savedInstanceState.getString("capturePhotoPath");
			picType = savedInstanceState.getString("picType");
			picName = savedInstanceState.getString("picName");
		}
		setContentView(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "layout", "layout_promote_vlimit_activity")); 
		
		bLicenseLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "bLicenseLayout"));
		aLicenseLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "aLicenseLayout"));
		securityLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "securityLayout"));
		licenseLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "licenseLayout"));
		poutLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "poutLayout"));
		pInLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "pInLayout"));
		
		bLicensePic = (ImageView) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "bLicensePic"));
		alicensePic = (ImageView) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "alicensePic"));
		securityPic = (ImageView) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "securityPic"));
		dlicensePic = (ImageView) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "dlicensePic"));
		pOutPic = (ImageView) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "pOutPic"));
		pInPic = (ImageView) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "pInPic"));
		
		// Every photo starts out marked as not uploaded.
		bLicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "unupload_icon"));
		alicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "unupload_icon"));
		securityPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "unupload_icon"));
		dlicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "unupload_icon"));
		pOutPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "unupload_icon"));
		pInPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "unupload_icon"));
		
		securityNumTxt = (EditText) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "securityNumTxt"));
		bLicenseNumTxt = (EditText) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "bLicenseNumTxt"));
		submitBtn = (Button) findViewById(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "id", "submitBtn"));
		
		// Fetches the vendor's current auth info in the background.
		new UserAuthInfoTask2(PromoteVendorLimitActivity.this, "vendor").execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("capturePhotoPath", capturePhotoPath);
		outState.putString("picType", picType);
		outState.putString("picName", picName);
	}
	
	public void back(View view) {
		// Finishes and then deletes the folder of captured photos.
		finish();
		FileUtil.deleteDir(imageDir);
	}
	
	/**
	 * Fills in both numbers. Status "0" unlocks every input and shows submit. Any other value
	 * locks the form, hides submit with INVISIBLE (which keeps its space) and shows all six photos
	 * as uploaded.
	 */
	public final void showVendorInfo(String status, String secNo, String licNo) {
		securityNumTxt.setText(secNo);
		bLicenseNumTxt.setText(licNo);
		
		if(status.equals("0")){
			bLicenseLayout.setClickable(true);
			aLicenseLayout.setClickable(true);
			securityLayout.setClickable(true);
			licenseLayout.setClickable(true);
			poutLayout.setClickable(true);
			pInLayout.setClickable(true);
			
			securityNumTxt.setEnabled(true);
			bLicenseNumTxt.setEnabled(true);
			
			submitBtn.setVisibility(View.VISIBLE);

		}else{
			bLicenseLayout.setClickable(false);
			aLicenseLayout.setClickable(false);
			securityLayout.setClickable(false);
			licenseLayout.setClickable(false);
			poutLayout.setClickable(false);
			pInLayout.setClickable(false);
			
			securityNumTxt.setEnabled(false);
			bLicenseNumTxt.setEnabled(false);
			
			submitBtn.setVisibility(View.INVISIBLE);

			bLicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
			alicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
			securityPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
			dlicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
			pOutPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
			pInPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
		}
	}
	
	/**
	 * Clears all six flags but leaves the icons as they are.
	 */
	public final void resetUploadFlags() {
		businessLicUploaded = "false";
		companyBankUploaded = "false";
		socialSecUploaded = "false";
		drivingLicUploaded = "false";
		businessPlaceUploaded = "false";
		businessStoreUploaded = "false";
	}
	
	/**
	 * Matches the full file name including ".jpg", e.g. "DrivingLicPic.jpg" sets
	 * drivingLicUploaded and swaps dlicensePic. A name that matches none of the six changes
	 * nothing.
	 */
	public final void markPicUploaded(String picName) {
		if(picName.equals("BusinessLicPic.jpg")) {
			businessLicUploaded = "true";
			bLicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
		}else if(picName.equals("CompanyBankPic.jpg")) {
			companyBankUploaded = "true";
			alicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
		}else if(picName.equals("SocialSecPic.jpg")) {
			socialSecUploaded = "true";
			securityPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
		}else if(picName.equals("DrivingLicPic.jpg")) {
			drivingLicUploaded = "true";
			dlicensePic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
		}else if(picName.equals("BusinessPlacePic.jpg")) {
			businessPlaceUploaded = "true";
			pOutPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
		}else if(picName.equals("BusinessStorePic.jpg")) {
			businessStoreUploaded = "true";
			pInPic.setBackgroundResource(ResourceUtil.getIdentifier(PromoteVendorLimitActivity.this, "drawable", "upload_icon"));
		}
	}
	
	/**
	 * Checks in a fixed order and shows only the first failure: security number, then license
	 * number, then the six flags. For example, with both numbers filled and five photos uploaded,
	 * it shows the upload toast and starts no task.
	 */
	public void submit(View view) {
		securityNum = securityNumTxt.getText().toString();
		licenseNum = bLicenseNumTxt.getText().toString();
		
		if(securityNum.equals("")) {
			Toast.makeText(PromoteVendorLimitActivity.this, "请填写社保卡号", Toast.LENGTH_SHORT).show();
		}else if(licenseNum.equals("")) {
			Toast.makeText(PromoteVendorLimitActivity.this, "请填写营业执照号", Toast.LENGTH_SHORT).show();
		}else if(businessLicUploaded.equals("false") || 
				companyBankUploaded.equals("false") || 
				socialSecUploaded.equals("false") || 
				drivingLicUploaded.equals("false") || 
				businessPlaceUploaded.equals("false") || 
				businessStoreUploaded.equals("false")) 
		{
			Toast.makeText(PromoteVendorLimitActivity.this, "请先上传图片", Toast.LENGTH_SHORT).show();
		}else {
			new PromoteLimitTask(PromoteVendorLimitActivity.this, "vendor", securityNum, licenseNum).execute();
		}
	}
	
	/**
	 * 上传图片
	 * @param view
	 */
	public void uploadPic(View view) {
		// A tag outside "1" to "6" leaves picName as it was from the previous tap.
		picType = view.getTag().toString();

		if (picType.equals("1")) {
			picName = "BusinessLicPic";

		} else if (picType.equals("2")) {
			picName = "CompanyBankPic";
			
		} else if (picType.equals("3")) {
			picName = "SocialSecPic";
			
		} else if (picType.equals("4")) {
			picName = "DrivingLicPic";
			
		} else if(picType.equals("5")) {
			picName = "BusinessPlacePic";
			
		} else if(picType.equals("6")) {
			picName = "BusinessStorePic";
		}
		
		Intent it = new Intent("android.media.action.IMAGE_CAPTURE");

		// 定义图片存放的路径和文件名称
		String captrueName = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date()) + ".jpg";
		imageDir = new File(picDir);
		if(!imageDir.exists()) {
			// mkdirs also creates any missing parent folders.
			imageDir.mkdirs();
		}
		File out = new File(picDir, captrueName);
		// Kept in a field so the path is still known when the camera returns.
		capturePhotoPath = picDir + captrueName;
		it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
		it.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		// 0对应的是最低质量，1对应的是最高质量
		startActivityForResult(it, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String photoPath = null;
		getContentResolver();
		// 照相的请求标识
		if (requestCode == 1) {
			try {
				System.out.println("newCapturePhotoPath333"+ capturePhotoPath);
				// 得到图片的全路径
				File file = new File(capturePhotoPath);
				if (file.exists()) {
					photoPath = capturePhotoPath;
					// If decoding throws IOException, the trace is printed and the upload still
					// goes ahead with photoPath already set.
					picBitmap = FileUtil.decodeBitmap(file);
				} else {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 把图片保存到服务器同时记录图片名称
		picPath = photoPath;

		String picStr = FileUtil.encodeFile(picPath);
		// getInstance is called with this context before the static getPhoneNumber read.
		SessionManager.getInstance(PromoteVendorLimitActivity.this);
		String phoneNumber = SessionManager.getPhoneNumber();
		String picNameNew = picName;

		// Sends the encoded photo with the session phone number, the base name picked in uploadPic
		// and the fixed value "4".
		new UploadPicTask(PromoteVendorLimitActivity.this, phoneNumber, picStr, picNameNew, "4").execute();
	}

}
