package com.milatia.core.listener;

import com.welderia.vsgracenoteparser.VSAiring;

/**
 * Told when a programme of the guide or the listings is tapped.
 */
public interface ProgramViewClicked {
    void epgProgramClicked(VSAiring airing);
}
