package com.milatia.core.dlna;

import com.welderia.entity.VSMediaItem;

/**
 * Told by MusicPickerFragmentActivity when a song joins or leaves the playlist, and when the
 * picker is left.
 */
public interface MusicItemListener {
	/**
	 * Each call carries the one song that changed.
	 */
	void onMusicItemAdd(VSMediaItem item);

	void onMusicItemRemove(VSMediaItem item);

	void onPickerPaused();
}
