/*
 * Merchant account screen. onCreate binds the views and initializes ImageLoader with rounded,
 * cached display options. Each onResume shows the session phone number and runs VendorInfoTask;
 * refreshInfo renders the AppConfig values (avatar, real-name status, name, balances, resign
 * count). An avatar change goes from changeImage's PicPopupWindow to a camera (code 1) or gallery
 * (code 2) result, then to a 300×300 square crop (code 3). The cropped bitmap is saved as a JPEG,
 * encoded and sent by UploadPicTask, and onAvatarChanged displays it. The back key asks before
 * exiting.
 */
package com.rennetro.pos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.SessionManager;
import com.rennetro.pos.adapter.DeviceTypeImageListener;
import com.rennetro.pos.task.UploadPicTask;
import com.rennetro.pos.task.VendorInfoTask;
import com.rennetro.pos.util.FileSaver;
import com.rennetro.pos.util.FileUtil;
import com.rennetro.pos.util.PicPopupWindow;
import com.rennetro.pos.util.ResourceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class VendorActivity extends Activity {
	private TextView vendorNameText;
	private TextView vendorPheText;
	private TextView money1Text;
	private TextView money2Text;
	private TextView totalText;
	private TextView authStatusText;
	private RelativeLayout myHistoryLayout;
	private RelativeLayout myResignLayout;
	private RelativeLayout myAuthLayout;
	private RelativeLayout myPwdLayout;
	private RelativeLayout myCouponLayout;
	private RelativeLayout myDeviceLayout;
	private RelativeLayout myInfoLayout;
	public ImageView avatarImage;
	private ImageView authIcon;
	private ImageView divider1;
	private ImageView divider2;
	private ImageView divider3;
	private ImageView divider4;
	private ImageView divider5;
	private Button resignButton;
	/**
	 * Path returned by FileSaver.saveFile for the cropped avatar; FileUtil.encodeFile reads it
	 * before upload.
	 */
	private String tempImagePath;
	
	/**
	 * Created again on every changeImage call.
	 */
	PicPopupWindow avatarPopup;

	/**
	 * Request codes are dispatched in onActivityResult: camera 1, gallery 2, crop 3. Request code
	 * 100 is handled separately and leads to login.
	 */
	int requestCameraCode = 1;
	int requestGalleryCode = 2;
	private int requestCropCode = 3;

	public com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	private DisplayImageOptions imageOptions;
	/**
	 * Loading listener passed to every displayImage call in refreshInfo.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageCache = new DeviceTypeImageListener();
	
    /**
     * Set from the crop result, then shown by onAvatarChanged without waiting for a reload from
     * the URL.
     */
    private Drawable avatarDrawable;
    
    private View.OnClickListener avatarClickListener = new VendorPhotoClickListener(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceUtil.getResourceId(this, "layout", "layout_vendor_activity"));

		authIcon = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "auth_icon"));
		avatarImage = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "myIcon"));
		resignButton = (Button) findViewById(ResourceUtil.getResourceId(this, "id", "resginIcon"));
		vendorNameText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "vendorName"));
		vendorPheText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "vendorPhe"));
		totalText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "totalTxt"));
		money1Text = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "money1"));
		money2Text = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "money2"));
		authStatusText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id", "authStatus"));
		myInfoLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "myInfoLayout"));
		myHistoryLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "myHistoryLayout"));
		myResignLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "myResignLayout"));
		myAuthLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "myAuthLayout"));
		myCouponLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "myCouponLayout"));
		myDeviceLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "myDeviceLayout"));
		myPwdLayout = (RelativeLayout) findViewById(ResourceUtil.getResourceId(this, "id", "myPwdlayout"));
		divider1 = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "view1"));
		divider2 = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "view2"));
		divider3 = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "view3"));
		divider4 = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "view4"));
		divider5 = (ImageView) findViewById(ResourceUtil.getResourceId(this, "id", "view5"));
		// The label starts as "待" and keeps it until refreshInfo sets the real status.
		authStatusText.setText("待");
        
        // The loader must be initialized here, before refreshInfo calls displayImage.
        imageLoader.init(com.nostra13.universalimageloader.core.ImageLoaderConfiguration.createDefault(this));
        
        // Images are cached in memory and on disk, and RoundedBitmapDisplayer(10) draws them with
        // a corner radius of 10.
        this.imageOptions = new Builder().cacheInMemory().cacheOnDisc().displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10)).build();
	}

	@Override
	protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from any screen reopened from here fetches the
        // account info again.
        vendorPheText.setText(SessionManager.getInstance(this).getPhoneNumber());
        new VendorInfoTask(this, "vendorActivity").execute();
    }
	
	public final void refreshInfo() {
		// The avatar from userPicUrl loads only while avatarLoaded is false. onAvatarChanged clears it
		// so the next refresh loads again. An empty userPicUrl skips loading.
		if (!AppConfig.userPicUrl.equals("") && !AppConfig.avatarLoaded) {
			// The flag is set before displayImage starts, so repeated refreshes while a load is
			// still running do not start a second load.
			AppConfig.avatarLoaded = true;
			imageLoader.displayImage(AppConfig.userPicUrl, avatarImage, imageOptions, imageCache);
		}
		// Any realNameStatus other than "0", "3" or "1" unlocks the account rows and dividers. The
		// level icon is "start_level" plus merchantLevel in lower case, e.g. "A" gives drawable
		// "start_levela", which must exist.
		if (!AppConfig.realNameStatus.equals("0")&&!AppConfig.realNameStatus.equals("3")&&!AppConfig.realNameStatus.equals("1")) {
			String iconName = "start_level" + AppConfig.merchantLevel.toLowerCase();
			authIcon.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", iconName));
			
			myInfoLayout.setVisibility(View.VISIBLE);
			myHistoryLayout.setVisibility(View.VISIBLE);
			myResignLayout.setVisibility(View.VISIBLE);
			myCouponLayout.setVisibility(View.VISIBLE);
			myDeviceLayout.setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);
			divider3.setVisibility(View.VISIBLE);
			divider4.setVisibility(View.VISIBLE);
			divider5.setVisibility(View.VISIBLE);
			authStatusText.setText("");
		} else {
			authIcon.setBackgroundResource(ResourceUtil.getResourceId(this, "drawable", "star_icon"));
			
			myInfoLayout.setVisibility(View.GONE);
			myHistoryLayout.setVisibility(View.GONE);
			myResignLayout.setVisibility(View.GONE);
			myCouponLayout.setVisibility(View.GONE);
			myDeviceLayout.setVisibility(View.GONE);
			divider1.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
			divider3.setVisibility(View.GONE);
			divider4.setVisibility(View.GONE);
			divider5.setVisibility(View.GONE);
			// Inside the locked branch, status "1" blanks the label, while "0" and "3" show "待".
			if (!AppConfig.realNameStatus.equals("1")) {
				authStatusText.setText("待");
			} else {
				authStatusText.setText("");
			}
			
		}
		// An empty merchantName shows a placeholder name instead of a blank label.
		if (AppConfig.merchantName.equals("")) {
			vendorNameText.setText("未实名认证用户");
		} else {
			vendorNameText.setText(AppConfig.merchantName);
		}
		
		totalText.setText(AppConfig.balanceText);
		
		// Frozen and available amounts are shown as stored, with 元 appended; for example, "12.50"
		// shows as "12.50元".
		money2Text.setText(AppConfig.totalFrozenAmount+"元");
		
		money1Text.setText(AppConfig.totalAvailableAmount+"元");
		
		// unsignedTicketCount "0" hides the resign button but keeps its space (INVISIBLE). Any other value
		// becomes the button label.
		if (AppConfig.unsignedTicketCount.equals("0")) {
			resignButton.setVisibility(View.INVISIBLE);
		} else {
			resignButton.setVisibility(View.VISIBLE);
			// For example, a count of "2" shows the button labelled 2.
			resignButton.setText(AppConfig.unsignedTicketCount);
		}
		
	}

	/**
	 * 导航到账户管理
	 * 
	 * @param v
	 */
	public void Account(View v) {
		Intent intent = new Intent(this, MyInfoActivity.class);
		startActivity(intent);
	}

	/**
	 * 导航到补签列表
	 * 
	 * @param v
	 */
	public void resignTicket(View v) {
		Intent intent = new Intent(this, ResignTicketListActivity.class);
		startActivity(intent);
	}

	/**
	 * 导航到实名认证
	 * 
	 * @param v
	 */
	public void auth(View v) {
		// Status "0" or "3" opens AuthTypeCheckActivity; every other status opens
		// AuthInfoActivity1.
		if (AppConfig.realNameStatus.equals("0") || AppConfig.realNameStatus.equals("3")) {
			Intent intent = new Intent(this, AuthTypeCheckActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, AuthInfoActivity1.class);
			startActivity(intent);
		}
	}

	/**
	 * 导航到修改密码
	 * 
	 * @param v
	 */
	public void myPwd(View v) {
		Intent intent = new Intent(this, ChangePwdActivity2.class);
		// Passes fromChangePwdActivity1 as false when opening ChangePwdActivity2 from this screen.
		intent.putExtra("fromChangePwdActivity1", false);
		startActivity(intent);
	}

	/**
	 * 导航到Device
	 * 
	 * @param v
	 */
	public void myDevices(View v) {
		Intent intent = new Intent(this, MyDevicesActivity.class);
		startActivity(intent);
	}

	/**
	 * 导航到优惠券
	 * 
	 * @param v
	 */
	public void myCoupon(View v) {
		// Shows only a toast; there is no coupon screen to open.
		Toast.makeText(this,"您暂时还没有可用的优惠券",Toast.LENGTH_SHORT).show();
	}

	/**
	 * 导航到历史
	 * 
	 * @param v
	 */
	public void myHistory(View v) {
		Intent intent = new Intent(this, DaybookActivity.class);
		startActivity(intent);
	}

	/**
	 * 导航到等级帮助
	 * 
	 * @param v
	 */
	public void levelHelp(View v) {
		Intent intent = new Intent();
		intent.setClass(this, FaqActivity.class);
		Bundle bundle = new Bundle();
		// FaqActivity receives four string extras: type, smalltype, AGENCYTYPE and code 300626.
		bundle.putString("type", "8");
		bundle.putString("smalltype", "0");
		bundle.putString("AGENCYTYPE", "1");
		bundle.putString("code", "300626");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean keyResult = true;
		// A back press with repeat count 0 is consumed (returns true) and asks for confirmation.
		// Held-key repeats and all other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			new AlertDialog.Builder(this).setMessage("确认退出程序么？")
					.setPositiveButton("确定", new VendorFinishListener(this))
					.setNegativeButton("取消", new VendorDismissListener(this)).show();
		} else {
			keyResult = super.onKeyDown(keyCode, event);
		}

		return keyResult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// finish does not stop this method, so LoginActivity is still started after the screen is
		// marked to finish.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			Intent intent = new Intent();
			finish();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		} else if (requestCode == requestGalleryCode) {
			try {
				// A cancelled pick delivers null data, which throws NullPointerException here; it
				// is caught and logged, and no crop starts.
				cropImage(data.getData());
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} else if (requestCode == requestCameraCode && resultCode == RESULT_OK) {
			// The camera result carries no image; the photo is read from myIcon.jpg at the
			// external storage root, so the camera must have written it there.
			String name = Environment.getExternalStorageDirectory() + "/myIcon.jpg";
			File file = new File(name);
			cropImage(Uri.fromFile(file));
		} else if (requestCode == requestCropCode) {
	        if (data != null) { 
	            if (data != null) { 
	                Bundle extras = data.getExtras(); 
	                if (extras != null) { 
	                	// The bitmap arrives in the "data" extra because cropImage asks for
	                	// return-data.
	                	Bitmap photo = extras.getParcelable("data"); 
	                	avatarDrawable = new BitmapDrawable(null, photo);
	                	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                	
	                	// The bitmap is compressed at JPEG quality 100 into memory, then saved as
	                	// temphead.jpg so encodeFile can read it from a path.
	                	photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	                	byte[] photoBytes = baos.toByteArray();
	                	
	                	tempImagePath = FileSaver.saveFile("", "temphead.jpg", photoBytes);
	                	
	                    final String img_b64 = FileUtil.encodeFile(tempImagePath);
	                    String acctNo = SessionManager.getInstance(this).getPhoneNumber();
	                    // Uploads with the session phone number as the account and the fixed
	                    // arguments "USER" and "2".
	                    new UploadPicTask(this, acctNo, img_b64, "USER", "2").execute();
	                    
	                } 
	            } 
	        } 
	    }
	}

	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// With return-data set, the crop activity returns the bitmap itself in the "data" extra
		// rather than a file, and the result comes back under requestCropCode.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, requestCropCode);
	}
	
	/**
	 * Clears avatarLoaded so the next refreshInfo reloads the avatar from userPicUrl.
	 */
	public final void onAvatarChanged() {
		AppConfig.avatarLoaded = false;
		
		// Shows the locally cropped image right away; the URL is loaded again on the next
		// refreshInfo.
		avatarImage.setImageDrawable(avatarDrawable);
		
		Toast.makeText(this, "修改头像成功", Toast.LENGTH_SHORT).show();
		
	}
	
	public void changeImage(View v) {
		// The popup opens at the bottom centre of vendor_layout, and its clicks go to
		// avatarClickListener.
		avatarPopup = new PicPopupWindow(this, avatarClickListener);
        avatarPopup.showAtLocation((View) findViewById(ResourceUtil.getResourceId(this, "id", "vendor_layout")),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
}
