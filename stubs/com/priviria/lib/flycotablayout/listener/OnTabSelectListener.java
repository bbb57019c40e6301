/*
 * Stands in for the tab listener of FlycoTabLayout (H07000223, not on Maven Central).
 */
package com.priviria.lib.flycotablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
