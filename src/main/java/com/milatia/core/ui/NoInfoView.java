package com.milatia.core.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bush.milatia.R;

/**
 * Fills a guide row that has no airings in the page's window, at (leftMargin, topMargin) of the
 * page contents.
 */
public class NoInfoView extends TextView {

	public NoInfoView(Context context, int width, int height, int leftMargin, int topMargin,
			int backgroundColor) {
		super(context);
		// Width and height must be at least 2. The 2 px gap matches CustomProgramView's separator.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width - 2, height - 2);
		params.leftMargin = leftMargin;
		params.topMargin = topMargin;
		setLayoutParams(params);
		setBackgroundColor(backgroundColor);
		setTextColor(Color.rgb(120, 120, 120));
		// Same text scale as CustomProgramView: the row height over 4.5.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 4.5f);
		setGravity(Gravity.CENTER);
		setText(R.string.epg_no_info);
	}
}
