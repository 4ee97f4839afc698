/*
 * Third step: it captures five photos with the camera, uploads each one as soon as it is taken,
 * and submits once all five are in. chosePic records which slot the tapped view's tag names and
 * where the camera should write. onActivityResult reads that file back, encodes it with FileUtil
 * and starts UploadPicTask under the slot's field name. onClick requires a path and a "true"
 * upload flag for every slot before it starts AuthInfoSubmitTask. Paths, flags and the pending
 * capture survive recreation through the saved instance state, and the capture folder is deleted
 * when the screen finishes.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.task.AuthInfoSubmitTask;
import com.rennetro.pos.task.UploadPicTask;
import com.rennetro.pos.util.FileUtil;
import com.rennetro.pos.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AuthInfoActivity3 extends Activity implements View.OnClickListener{
	private Button submitButton;
	
	private RelativeLayout layoutOne;
	private RelativeLayout layoutTwo;
	private RelativeLayout layoutThree;
	private RelativeLayout layoutFour;
	private RelativeLayout layoutFive;
	
	/**
	 * One view per photo slot; this class only gives them a background that reflects
	 * realNameStatus.
	 */
	public ImageView jCardPicView;
	public ImageView xCardPicView;
	public ImageView zIdPicView;
	public ImageView fIdPicView;
	public ImageView sIdPicView;
	
	public ProgressDialog progressDialog;
	
	static int screenWidth;
	static int screenHeight;
	/**
	 * Tag of the last tapped slot, "1" to "5". It is static and also saved in the instance state,
	 * and onActivityResult uses it to decide which slot the new photo fills.
	 */
	public  static String   imageViewTag;
	private Bitmap photoBitmap;
	/**
	 * Local path of each slot's photo. It is set as soon as the camera returns, whether or not the
	 * upload then succeeds.
	 */
	public  String handPhotoPath; 
	public  String idFrontPath; 
	public  String idBackPath;
	public  String debitCardPath; 
	public  String creditCardPath;
	
	/**
	 * Upload result per slot, compared with "true" in onClick. They start as empty strings rather
	 * than null, so equals can be called on them at once; this class only initialises and restores
	 * them.
	 */
	public String  handPhotoUploaded= "";
	public String  idFrontUploaded = "";
	public String  idBackUploaded = "";
	public String  debitCardUploaded = "";
	public String  creditCardUploaded = "";
	
	public static int defaultRequestCode = 1;
	public File imageDir;
	
	/**
	 * Where the camera was told to write the current shot; onActivityResult opens this path rather
	 * than reading the returned intent.
	 */
	private String  capturePath;
	/**
	 * One folder on external storage holds every capture and is deleted when the screen finishes.
	 */
	public String   imageDirPath = Environment.getExternalStorageDirectory().toString() +"/MyImage/";
	
	public void back(View view){
		this.finish();
	}
	/**
	 * Prepares one capture. The file name is the current time formatted as yyyyMMddHHmmss plus
	 * ".jpg". The folder is created if missing, and the full path is stored before the camera
	 * opens so the result can find the file.
	 */
	public void chosePic(View view){
		imageViewTag = view.getTag().toString();
		Intent  intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss"); 
		Date date = new Date(); 
		String str = formatter.format(date); 
		String filename = str + ".jpg";
		imageDir = new File(imageDirPath);
		if(!imageDir.exists()){
			imageDir.mkdirs();
		}
		File file = new File(imageDirPath, filename);
		capturePath = imageDirPath + filename;
		// Passing a file URI as EXTRA_OUTPUT asks the camera app to save the full image at that
		// path.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String realPath = null;
		this.getContentResolver();
		if(requestCode == 1){
			try {
				System.out.println("newCapturePhotoPath333"+capturePath);
				File file = new File(capturePath);
				// A missing file, as when the camera is left without a shot, ends the method
				// before any slot or upload is touched.
				if(file.exists()){
					realPath = capturePath;
					photoBitmap = FileUtil.decodeBitmap(file);
				}else{
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("imageViewTag333"+imageViewTag);
			// Tags map to upload fields: "1" CARDPIC, "2" CREDITCARDPIC, "3" IDPIC, "4" IDPIC2,
			// "5" MYPIC. Each branch stores the path, encodes the file and uploads it with the
			// session's phone number; any other tag uploads nothing.
			if(imageViewTag.equals("5")){
				handPhotoPath = realPath;
				String data1 = FileUtil.encodeFile(handPhotoPath);
				SessionManager.getInstance(this);
				String phoneNumber = SessionManager.getPhoneNumber();
				new UploadPicTask(this,phoneNumber,data1,"MYPIC","1").execute();
			}else if(imageViewTag.equals("2")){
				creditCardPath = realPath;
				String data1 = FileUtil.encodeFile(creditCardPath);
				SessionManager.getInstance(this);
				String phoneNumber = SessionManager.getPhoneNumber();
				new UploadPicTask(this,phoneNumber,data1,"CREDITCARDPIC","1").execute();
			}else if(imageViewTag.equals("3")){
				idFrontPath = realPath;
				String data1 = FileUtil.encodeFile(idFrontPath);
				SessionManager.getInstance(this);
				String phoneNumber = SessionManager.getPhoneNumber();
				new UploadPicTask(this,phoneNumber,data1,"IDPIC","1").execute();
			}else if(imageViewTag.equals("4")){
				idBackPath = realPath;
				String data1 = FileUtil.encodeFile(idBackPath);
				SessionManager.getInstance(this);
				String phoneNumber = SessionManager.getPhoneNumber();
				new UploadPicTask(this,phoneNumber,data1,"IDPIC2","1").execute();
			}else if(imageViewTag.equals("1")){
				debitCardPath = realPath;
				String data1 = FileUtil.encodeFile(debitCardPath);
				SessionManager.getInstance(this);
				String phoneNumber = SessionManager.getPhoneNumber();
				new UploadPicTask(this,phoneNumber,data1,"CARDPIC","1").execute();
			}
	}
	
	@Override
	public void onClick(View view) {
		// Checks run in a fixed order. Any missing path gives one general prompt to upload
		// pictures first. Otherwise the first slot whose flag is not "true" is named, from the
		// hand-held ID photo through to the credit card.
		if(handPhotoPath == null || handPhotoPath.equals("") || 
				idFrontPath == null || idFrontPath.equals("") ||
				idBackPath == null || idBackPath.equals("") ||
				debitCardPath == null || debitCardPath.equals("") || 
				creditCardPath == null || creditCardPath.equals("")){
			Toast.makeText(this,"请先上传图片", Toast.LENGTH_SHORT).show(); 
		}else if(!handPhotoUploaded.equals("true")){
			Toast.makeText(this,"请重新上传手持身份证照片", Toast.LENGTH_SHORT).show(); 
		}else if(!idFrontUploaded.equals("true")){
			Toast.makeText(this,"请重新身份证正面照片", Toast.LENGTH_SHORT).show(); 
		}else if(!idBackUploaded.equals("true")){
			Toast.makeText(this,"请重新上传身份证反面照片", Toast.LENGTH_SHORT).show(); 
		}else if(!debitCardUploaded.equals("true")){
			Toast.makeText(this,"请重新上传借记卡照片", Toast.LENGTH_SHORT).show(); 
		}else if(!creditCardUploaded.equals("true")){
			Toast.makeText(this,"请重新上传信用卡照片", Toast.LENGTH_SHORT).show(); 
		}else{
			// Only after every check passes is the dialog shown and AuthInfoSubmitTask started
			// with this screen.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("请稍候...");
			progressDialog.setCancelable(false);
			Window window = progressDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 0.5f;
			window.setAttributes(lp);
			progressDialog.show();
			new AuthInfoSubmitTask(this).execute();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getResId(this, "layout", "real_info_auth3"));
		
		layoutOne = (RelativeLayout)findViewById(ResourceUtil.getResId(this, "id", "layout1"));
		layoutTwo = (RelativeLayout)findViewById(ResourceUtil.getResId(this, "id", "layout2"));
		layoutThree = (RelativeLayout)findViewById(ResourceUtil.getResId(this, "id", "layout3"));
		layoutFour = (RelativeLayout)findViewById(ResourceUtil.getResId(this, "id", "layout4"));
		layoutFive = (RelativeLayout)findViewById(ResourceUtil.getResId(this, "id", "layout5"));
		
		// In read-only mode the five slot layouts stop taking clicks.
		if(!MerchantInfo.editable){
			layoutOne.setClickable(false);
			layoutTwo.setClickable(false);
			layoutThree.setClickable(false);
			layoutFour.setClickable(false);
			layoutFive.setClickable(false);
		}
		
		
		jCardPicView =(ImageView)findViewById(ResourceUtil.getResId(this, "id", "jCardPic"));
		xCardPicView =(ImageView)findViewById(ResourceUtil.getResId(this, "id", "xCardPic"));
		zIdPicView =(ImageView)findViewById(ResourceUtil.getResId(this, "id", "zIDPic"));
		fIdPicView =(ImageView)findViewById(ResourceUtil.getResId(this, "id", "fIDPic"));
		sIdPicView =(ImageView)findViewById(ResourceUtil.getResId(this, "id", "sIDPic"));
		submitButton = (Button)findViewById(ResourceUtil.getResId(this, "id", "submitBtn"));
		submitButton.setOnClickListener(this);
		
		// Any realNameStatus other than "0" shows every slot as uploaded and hides submit; "0"
		// shows them as empty with submit visible.
		if(!AppConfig.realNameStatus.equals("0")){
			sIdPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "upload_icon"));
			zIdPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "upload_icon"));
			fIdPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "upload_icon"));
			jCardPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "upload_icon"));
			xCardPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "upload_icon"));
			submitButton.setVisibility(View.INVISIBLE);
		}else{
			sIdPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "unupload_icon"));
			zIdPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "unupload_icon"));
			fIdPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "unupload_icon"));
			jCardPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "unupload_icon"));
			xCardPicView.setBackgroundResource(ResourceUtil.getResId(this, "drawable", "unupload_icon"));
			submitButton.setVisibility(View.VISIBLE);
		}
		// The display size goes into static fields, which this class does not read.
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a finishing screen deletes the capture folder. A recreation, such as after
		// rotation, keeps the files that the saved paths point to.
		if (isFinishing()) {
			FileUtil.deleteDir(imageDir);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		capturePath = savedInstanceState.getString("filePath");
		imageViewTag = savedInstanceState.getString("imageViewTag");
		imageDir = (File) savedInstanceState.getSerializable("imageDir");
		handPhotoPath = savedInstanceState.getString("handPhotoPath");
		idFrontPath = savedInstanceState.getString("idFrontPath");
		idBackPath = savedInstanceState.getString("idBackPath");
		debitCardPath = savedInstanceState.getString("debitCardPath");
		creditCardPath = savedInstanceState.getString("creditCardPath");
		handPhotoUploaded = savedInstanceState.getString("handPhotoUploaded");
		idFrontUploaded = savedInstanceState.getString("idFrontUploaded");
		idBackUploaded = savedInstanceState.getString("idBackUploaded");
		debitCardUploaded = savedInstanceState.getString("debitCardUploaded");
		creditCardUploaded = savedInstanceState.getString("creditCardUploaded");
		System.out.println("newCapturePhotoPath222222222"+capturePath);
		System.out.println("imageViewTag222222222"+imageViewTag);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", capturePath);
		outState.putString("imageViewTag", imageViewTag);
		outState.putSerializable("imageDir", imageDir);
		outState.putString("handPhotoPath", handPhotoPath);
		outState.putString("idFrontPath", idFrontPath);
		outState.putString("idBackPath", idBackPath);
		outState.putString("debitCardPath", debitCardPath);
		outState.putString("creditCardPath", creditCardPath);
		outState.putString("handPhotoUploaded", handPhotoUploaded);
		outState.putString("idFrontUploaded", idFrontUploaded);
		outState.putString("idBackUploaded", idBackUploaded);
		outState.putString("debitCardUploaded", debitCardUploaded);
		outState.putString("creditCardUploaded", creditCardUploaded);
		System.out.println("newCapturePhotoPath1111111111"+capturePath);
		System.out.println("imageViewTag11111111"+imageViewTag);
	}
}
