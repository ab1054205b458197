/*
 * Holds the toolbar view id as a single public constant.
 */
package com.valdator.banglatelevision;

public final class ViewIdConstants {
    public static final int viewId = R.id.toolbar;
}
