package com.lxj.xpopup.interfaces;

/**
 * Stand-in for the XPopup library's list selection callback (not served by any registry here).
 */
public interface OnSelectListener {

    void onSelect(int position, String text);
}
