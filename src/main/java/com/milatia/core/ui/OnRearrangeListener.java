package com.milatia.core.ui;

/**
 * Told when the user has dragged the item at oldIndex of a DraggableGridView to newIndex.
 */
public interface OnRearrangeListener {
	/**
	 * Called after the box has moved; newIndex is its position now.
	 */
	void onRearrange(int oldIndex, int newIndex);
}
