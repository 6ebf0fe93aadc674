package com.milatia.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bush.milatia.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welderia.vsgracenoteparser.VSAiring;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Grid cells of airings: start and end time, programme title, channel name and logo. The list may
 * be a synchronized list that the UI thread extends with a loader thread's airings through
 * addMoreAirings.
 */
public class TvGridAdapter extends BaseAdapter {
	private final Context context;
	/** Replaced by FilteredTVGridAdapter on each filtering, so readers see the whole new list at once. */
	protected volatile List<VSAiring> vsAiringList;
	/**
	 * SimpleDateFormat is not thread-safe; it is only used in getView on the UI thread.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	public TvGridAdapter(Context context, List<VSAiring> vsAiringList) {
		this.context = context;
		this.vsAiringList = vsAiringList;
		// displayImage needs an initialised ImageLoader; the shared instance is initialised once,
		// with the application context so it holds no activity.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public List<VSAiring> getVsAiringList() {
		return vsAiringList;
	}

	/** Appends a page of airings; called from the loader thread, notifyDataSetChanged follows on the UI thread. */
	public void addMoreAirings(List<VSAiring> airings) {
		// Reads the field now, so after a filtering has replaced the list the page goes into the
		// new list.
		vsAiringList.addAll(airings);
	}

	@Override
	public int getCount() {
		return vsAiringList.size();
	}

	@Override
	public VSAiring getItem(int position) {
		return vsAiringList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is replaced or filtered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell is rebound below in full: time, title, channel and logo.
		View cell = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.tv_grid_item, parent, false);
		VSAiring airing = getItem(position);
		((TextView) cell.findViewById(R.id.tvGridItemTime)).setText(timeFormat.format(airing.getStartDate())
				+ " - " + timeFormat.format(airing.getEndDate()));
		((TextView) cell.findViewById(R.id.tvGridItemTitle)).setText(airing.getProgram().getTitle());
		((TextView) cell.findViewById(R.id.tvGridItemChannel)).setText(airing.getOwnerChannel().getName());
		// Called for every binding, so a recycled cell's logo is replaced by this channel's.
		ImageLoader.getInstance().displayImage(airing.getOwnerChannel().getImgURL(),
				(ImageView) cell.findViewById(R.id.tvGridItemLogo));
		return cell;
	}
}
