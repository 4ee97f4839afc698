package com.rennetro.pos.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

/**
 * The popup that offers to take a photo or to pick one from the gallery.
 */
public class PicPopupWindow extends PopupWindow {

	private View popupView;
	private Button takePhotoButton;
	private Button pickPhotoButton;

	public PicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(ResourceUtil.getResourceId(context, "layout", "pic_popup_window"), null);
		takePhotoButton = (Button) popupView.findViewById(ResourceUtil.getResourceId(context, "id", "takePhotoBtn"));
		pickPhotoButton = (Button) popupView.findViewById(ResourceUtil.getResourceId(context, "id", "pickPhotoBtn"));
		takePhotoButton.setOnClickListener(itemsOnClick);
		pickPhotoButton.setOnClickListener(itemsOnClick);
		setContentView(popupView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
	}
}
