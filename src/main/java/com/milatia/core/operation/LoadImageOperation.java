/*
 * Downloads one image over HTTP on whichever thread runs it and decodes the body into a Bitmap. It
 * hands the bitmap, with its URL, to an optional listener on that same thread, then posts it into
 * an optional ImageView on the UI thread. Any failure is logged and swallowed, and the connection
 * is always disconnected at the end.
 */
package com.milatia.core.operation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class LoadImageOperation implements Runnable {

	private String imageURL;
	private ImageView imageView;
	private OnImageDownloadedListener onImageDownloadedListener;
	
	public interface OnImageDownloadedListener {
		void onImageDownloaded(String imageURL, Bitmap bitmap);
	}
	
	public LoadImageOperation(String imageURL, ImageView imageView, OnImageDownloadedListener listener) {
		this.imageURL = imageURL;
		this.imageView = imageView;
		onImageDownloadedListener = listener;
	}
	
	public void run() {
		
		// A null URL ends the run before any connection is made, so neither the listener nor the
		// view is touched.
		if (imageURL == null)
			return;
		
        HttpURLConnection urlConnection = null;

		try {
			URL url = new URL(imageURL);
			urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream in;
            // The body is unzipped only when the server reports gzip encoding for the response;
            // otherwise it is read as it is.
            if ("gzip".equals(urlConnection.getContentEncoding()))
        		in = new BufferedInputStream(new GZIPInputStream(urlConnection.getInputStream()));
        	else
        		in = new BufferedInputStream(urlConnection.getInputStream());
                
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            // The listener runs on the worker thread and can receive a null bitmap when the data
            // cannot be decoded.
            if (onImageDownloadedListener != null)
            	onImageDownloadedListener.onImageDownloaded(imageURL,bitmap);
            
            in.close();
            
            // Views may only be changed on the UI thread, so the update is posted there; the cast
            // needs the view's context to be an Activity.
            if(imageView!=null)
            ((Activity) imageView.getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					imageView.setImageBitmap(bitmap);
				}
			});
            
            
		} catch (Exception e) {
			// A bad URL, timeout, read error or failed cast all end here, and later steps are
			// skipped.
			Log.d("Image Loading", "Image Loading Exception");
			e.printStackTrace();
		} finally {
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
        }
	}

}
