package com.milatia.core.ui;

import android.content.Context;

import com.welderia.vsgracenoteparser.VSAiring;
import com.welderia.vsgracenoteparser.VSCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The airings grid narrowed by the search bar: the airings whose title or channel name holds the
 * typed text and that are of the selected category. It keeps its own filtered list, rebuilt from
 * the full list by filterArray.
 */
public class FilteredTVGridAdapter extends TvGridAdapter {
	private String text = "";
	private String categoryName = null;

	public FilteredTVGridAdapter(Context context, List<VSAiring> allAirings) {
		// The superclass starts with an empty list; filterArray puts in the filtered one.
		super(context, new ArrayList<VSAiring>());
		filterArray(allAirings);
	}

	public void setText(String text) {
		// Lower-cased once here to match the lower-cased titles. This doesn't refilter; call
		// filterArray afterwards, as for setCategory.
		this.text = text.trim().toLowerCase(Locale.getDefault());
	}

	/**
	 * Selects the category by the ids the search bar's buttons pass (TVFragment), -1 for all. Each
	 * id maps to the level-1 category name the EPG data carries
	 * (VSAiring.getProgram().getCategories(), VSCategory.getIpgCategoryL1(), the names EPGPageDrawer
	 * colours the guide by): 67857 series = "TV Series", 67858 sports = "Sports", 67859 news =
	 * "News / Info", 67856 movies = "Movie".
	 */
	public void setCategory(int categoryId) {
		switch (categoryId) {
		case 67857:
			categoryName = "TV Series";
			break;
		case 67858:
			categoryName = "Sports";
			break;
		case 67859:
			categoryName = "News / Info";
			break;
		case 67856:
			categoryName = "Movie";
			break;
		default:
			categoryName = null;
		}
	}

	/** Rebuilds the filtered list from the full one; callable from the loader thread. */
	public void filterArray(List<VSAiring> allAirings) {
		ArrayList<VSAiring> filtered = new ArrayList<VSAiring>();
		// Writers of allAirings must lock the same list object for this pass to see a consistent
		// list.
		synchronized (allAirings) {
			for (VSAiring airing : allAirings) {
				if (matchesText(airing) && matchesCategory(airing)) {
					filtered.add(airing);
				}
			}
		}
		// Built aside and assigned only at the end, rather than filled in place.
		vsAiringList = filtered;
	}

	private boolean matchesText(VSAiring airing) {
		String title = airing.getProgram().getTitle();
		// A null title can still match by channel name. The channel name is expected to be
		// non-null.
		return text.isEmpty() || (title != null && title.toLowerCase(Locale.getDefault()).contains(text))
				|| airing.getOwnerChannel().getName().toLowerCase(Locale.getDefault()).contains(text);
	}

	private boolean matchesCategory(VSAiring airing) {
		if (categoryName == null) {
			return true;
		}
		List<VSCategory> categories = airing.getProgram().getCategories();
		// A null category list or null entries never match a selected category.
		for (int i = 0; categories != null && i < categories.size(); i++) {
			if (categories.get(i) != null && categoryName.equals(categories.get(i).getIpgCategoryL1())) {
				return true;
			}
		}
		return false;
	}
}
