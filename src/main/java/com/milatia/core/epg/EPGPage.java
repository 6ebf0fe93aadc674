package com.milatia.core.epg;

import com.milatia.core.ui.CustomProgramView;
import com.welderia.vsgracenoteparser.VSAiring;

import java.util.ArrayList;

/**
 * One page of the guide: a time window (pageNumberX) of a group of
 * EPGFragment.CHANNELS_PER_PAGE channels (pageNumberY). airingList holds one list of airings per
 * channel row; programViewList one entry per airing in row order, the view drawn for it or null
 * when the previous page already draws it.
 */
public class EPGPage {

	private final int pageNumberX;
	private int pageNumberY;
	private final EPGPageIdentifier epgPageIdentifier;
	private final ArrayList<ArrayList<VSAiring>> airingList = new ArrayList<ArrayList<VSAiring>>();
	private final ArrayList<CustomProgramView> programViewList = new ArrayList<CustomProgramView>();
	private boolean drawn;

	public EPGPage(int pageNumberX, int pageNumberY, EPGPageIdentifier epgPageIdentifier) {
		this.pageNumberX = pageNumberX;
		this.pageNumberY = pageNumberY;
		this.epgPageIdentifier = epgPageIdentifier;
	}

	public int getPageNumberX() {
		return pageNumberX;
	}

	public int getPageNumberY() {
		return pageNumberY;
	}

	public void setPageNumberY(int pageNumberY) {
		this.pageNumberY = pageNumberY;
	}

	public EPGPageIdentifier getEPGPageIdentifier() {
		return epgPageIdentifier;
	}

	public ArrayList<ArrayList<VSAiring>> getAiringList() {
		return airingList;
	}

	public ArrayList<CustomProgramView> getProgramViewList() {
		return programViewList;
	}

	public boolean isDrawn() {
		return drawn;
	}

	public void setDrawn(boolean drawn) {
		this.drawn = drawn;
	}
}
