package com.milatia.core.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderia.vsgracenoteparser.VSAiring;

/**
 * The bar of one airing in the guide: its start time and title on a coloured background, placed
 * at (leftMargin, topMargin) of the page contents. The background stays set, so the view draws
 * even after setWillNotDraw(true).
 */
public class CustomProgramView extends TextView {

	/** Pixels left free at the right and bottom as the line between bars. */
	private static final int SEPARATOR_LENGTH = 2;

	private final VSAiring airing;
	private int defaultColor;
	private int defaultTextColor;

	/** leftMargin is the distance from the left edge of the contents to the bar. */
	public CustomProgramView(Context context, String startTime, String text, int width, int height,
			int backgroundColor, int textColor, int leftMargin, int topMargin,
			int minLengthNeededForDraw, VSAiring airing) {
		super(context);
		this.airing = airing;
		defaultColor = backgroundColor;
		defaultTextColor = textColor;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				Math.max(0, width - SEPARATOR_LENGTH), Math.max(0, height - SEPARATOR_LENGTH));
		params.leftMargin = leftMargin;
		params.topMargin = topMargin;
		setLayoutParams(params);
		setBackgroundColor(backgroundColor);
		setTextColor(textColor);
		// Text scales with the row height: a 90 px row gets 20 px text.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4.5f);
		setPadding(6, 2, 4, 2);
		setMaxLines(2);
		setEllipsize(TextUtils.TruncateAt.END);
		// A bar narrower than minLengthNeededForDraw shows its colour only.
		if (width >= minLengthNeededForDraw) {
			setText(startTime + "\n" + text);
		}
	}

	public VSAiring getAiring() {
		return airing;
	}

	/**
	 * Not stored. setBackgroundDefaultColor brings back the default.
	 */
	public void changeBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	/** Back to the default background and text colours. */
	public void setBackgroundDefaultColor() {
		setBackgroundColor(defaultColor);
		setTextColor(defaultTextColor);
	}

	/**
	 * Only stored. The shown colour changes at the next setBackgroundDefaultColor.
	 */
	public void setDefaultColor(int color) {
		defaultColor = color;
	}

	public void setDefaultTextColor(int color) {
		defaultTextColor = color;
	}
}
