package com.mivorio.dev385961.app363321;

/**
 * Told which position of a list or grid was tapped.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
