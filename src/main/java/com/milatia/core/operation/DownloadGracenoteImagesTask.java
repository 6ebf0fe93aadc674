package com.milatia.core.operation;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.milatia.core.main.CoreMainActivity;
import com.welderia.vsgracenoteparser.VSChannel;

/**
 * Fetches a channel's logo into an ImageView and keeps it in CoreMainActivity.channelImagesCache
 * under the channel's GnID. Run it on a worker thread.
 */
public class DownloadGracenoteImagesTask implements Runnable {

	private final VSChannel channel;
	private final ImageView imageView;

	public DownloadGracenoteImagesTask(VSChannel channel, ImageView imageView) {
		this.channel = channel;
		this.imageView = imageView;
	}

	@Override
	public void run() {
		// Called as run(), not handed to a pool, so the load happens on this worker thread. A null
		// bitmap never enters the cache.
		new LoadImageOperation(channel.getImgURL(), imageView,
				new LoadImageOperation.OnImageDownloadedListener() {
					@Override
					public void onImageDownloaded(String imageURL, Bitmap bitmap) {
						if (bitmap != null) {
							CoreMainActivity.channelImagesCache.put(channel.getGnID(), bitmap);
						}
					}
				}).run();
	}
}
