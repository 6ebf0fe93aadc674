package com.milatia.core.listener;

import com.welderia.parser.VSPortalVideoObject;

/**
 * Told which video of the portal search results was tapped.
 */
public interface SearchItemClickListener {
	void onSearchedItemClicked(VSPortalVideoObject portalVideo);
}
