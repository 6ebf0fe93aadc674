/*
 * Adapts a list of VideoItem objects to grid cells inflated from video_grid_item, writing each
 * video's title and loading its thumbnail through Universal Image Loader's shared ImageLoader. The
 * constructor sets up that loader with a default configuration when nothing has initialised it
 * yet.
 */
package com.milatia.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.milatia.core.utils.youtube.VideoItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Grid cells of the videos found for a programme: thumbnail and title.
 */
public class DetailVideosAdapter extends BaseAdapter {
	private final Context context;
	private final List<VideoItem> videos;

	public DetailVideosAdapter(Context context, List<VideoItem> videos) {
		this.context = context;
		this.videos = videos;
		// ImageLoader is a process-wide singleton, so an existing configuration is kept; the
		// default one is built from the application context, not the passed context.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public VideoItem getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is reused as it is; only its title and thumbnail are rewritten below, so
		// every cell must carry both views.
		View cell = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.video_grid_item, parent, false);
		VideoItem video = getItem(position);
		((TextView) cell.findViewById(R.id.videoGridItemTitle)).setText(video.getTitle());
		ImageLoader.getInstance().displayImage(video.getThumbnailURL(), (ImageView) cell.findViewById(R.id.videoGridItemThumbnail));
		return cell;
	}
}
