/*
 * Fades an ImageView in over 500 ms when a bitmap first finishes loading for a URI; its static
 * record is separate from DeviceTypeImageListener's, so a URI faded in one list still fades in the
 * other.
 */
package com.rennetro.pos.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class MyDeviceImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
   public static final List loadedImageUris = Collections.synchronizedList(new LinkedList());

   @Override
   public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
      if(loadedImage != null) {
         ImageView imageView = (ImageView)view;
         boolean firstDisplay = !loadedImageUris.contains(imageUri);
         if(firstDisplay) {
            com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
            loadedImageUris.add(imageUri);
         }
      }

   }
}
