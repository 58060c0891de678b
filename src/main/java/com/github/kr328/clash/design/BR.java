/*
 * Integer ids by which data binding names observable properties; _all, 0, stands for every
 * property at once.
 */
package com.github.kr328.clash.design;

// The data-binding property ids, with the numbers the binding classes use.
public final class BR {
    public static final int _all = 0;
    public static final int bannerBig = 3;
    public static final int bannerStatus = 4;
    public static final int bannerSub = 5;
    public static final int connected = 11;
    public static final int empty = 18;
    public static final int insets = 23;
    public static final int progressLabel = 34;
    public static final int surface = 40;
    public static final int testProgress = 41;
}
