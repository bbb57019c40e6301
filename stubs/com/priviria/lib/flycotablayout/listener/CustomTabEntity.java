/*
 * Stands in for the tab entry of FlycoTabLayout (H07000223, not on Maven Central): a tab's title
 * and its selected and unselected icon (0 for none).
 */
package com.priviria.lib.flycotablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
