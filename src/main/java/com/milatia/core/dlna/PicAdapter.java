/*
 * Gives a Gallery one fixed-size ImageView per media item and decodes each position's bitmap
 * lazily, the first time that position is drawn, caching it by position. getView reuses a
 * passed-in ImageView but sets its size, scaling, background and image again each time, so a
 * reused view never keeps another position's picture.
 */
package com.milatia.core.dlna;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bush.milatia.R;
import com.milatia.core.ui.BitmapUtil;
import com.welderia.entity.VSMediaItem;

import java.util.ArrayList;

/**
 * Thumbnails of the picked item's folder for ImageVideoFragment's gallery. The item background is
 * the attribute at backgroundIndex of the given styleable, read from the activity's theme.
 */
public class PicAdapter extends BaseAdapter {
	/**
	 * Serve both as each gallery cell's size and as the target for down-sampling, so decoded
	 * images stay near the size drawn.
	 */
	private static final int THUMB_WIDTH = 160;
	private static final int THUMB_HEIGHT = 120;

	private Activity activity;
	private ArrayList<VSMediaItem> items;
	private int itemBackground;
	/**
	 * Keyed by position, not by item, so a cached bitmap matches its item only while items keeps
	 * its order.
	 */
	private SparseArray<Bitmap> thumbnails = new SparseArray<Bitmap>();

	public PicAdapter(Activity activity, int[] styleable, int backgroundIndex,
			ArrayList<VSMediaItem> items) {
		this.activity = activity;
		this.items = items;
		TypedArray attributes = activity.obtainStyledAttributes(styleable);
		// A theme without the attribute gives 0, and setBackgroundResource(0) leaves the item
		// without a background.
		itemBackground = attributes.getResourceId(backgroundIndex, 0);
		attributes.recycle();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public VSMediaItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Any other view type is ignored and a new ImageView is made.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView
				: new ImageView(activity);
		imageView.setLayoutParams(new Gallery.LayoutParams(THUMB_WIDTH, THUMB_HEIGHT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundResource(itemBackground);
		imageView.setImageBitmap(getThumbnail(position));
		return imageView;
	}

	/**
	 * Decoded once per position: images down-sampled to the thumbnail size, videos by the platform
	 * or, when it can't, the bundled video thumbnail.
	 */
	private Bitmap getThumbnail(int position) {
		Bitmap thumbnail = thumbnails.get(position);
		if (thumbnail == null) {
			VSMediaItem item = items.get(position);
			if ("video".equals(item.getMediatype())) {
				thumbnail = ThumbnailUtils.createVideoThumbnail(item.getLocalPath(),
						MediaStore.Images.Thumbnails.MINI_KIND);
				if (thumbnail == null)
					thumbnail = BitmapFactory.decodeResource(activity.getResources(),
							R.drawable.video_thumbnail);
			} else {
				thumbnail = BitmapUtil.decodeSampledBitmapFromFile(item.getLocalPath(),
						THUMB_WIDTH, THUMB_HEIGHT);
			}
			// A null decode result is stored too, but get reads it back as null, so that position
			// is decoded again on its next call.
			thumbnails.put(position, thumbnail);
		}
		return thumbnail;
	}
}
