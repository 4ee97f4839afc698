/*
 * Click handler for the avatar popup's buttons. It closes the popup, then checks the clicked
 * view's id. One id launches the camera to write myIcon.jpg on external storage; the other opens
 * the gallery picker for images. Each uses its own request code on VendorActivity.
 */
package com.rennetro.pos.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.rennetro.pos.util.ResourceUtil;

import java.io.File;

final class VendorPhotoClickListener implements View.OnClickListener
{
	final VendorActivity vendorActivity;

	VendorPhotoClickListener(VendorActivity paramVendorActivity)
	{
		this.vendorActivity = paramVendorActivity;
	}

	@Override
	public final void onClick(View paramView)
	{
		vendorActivity.avatarPopup.dismiss();
		int takeImageId = paramView.getId();
		// Both ids are looked up by name at runtime through ResourceUtil. A view that matches
		// neither id just closes the popup.
		if (takeImageId == ResourceUtil.getResourceId(vendorActivity.avatarPopup.getContentView().getContext(), "id", "takePhotoBtn")) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.putExtra("output", Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "myIcon.jpg")));
			this.vendorActivity.startActivityForResult(intent, this.vendorActivity.requestCameraCode);
		} else if (takeImageId == ResourceUtil.getResourceId(vendorActivity.avatarPopup.getContentView().getContext(), "id", "pickPhotoBtn")) {
			Intent intent = new Intent("android.intent.action.PICK", null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			this.vendorActivity.startActivityForResult(intent, this.vendorActivity.requestGalleryCode);
		}
	}
}
