/*
 * Copies seven string ids from R.string into constants of the same one-letter names, for code in
 * this package.
 */
package org.cocos2dx.lib;

import com.ralverex.R;

/**
 * The app's strings under their short names.
 */
public final class p {
    public static final int g = R.string.g;
    public static final int h = R.string.h;
    public static final int i = R.string.i;
    public static final int j = R.string.j;
    public static final int k = R.string.k;
    public static final int l = R.string.l;
    public static final int m = R.string.m;
}
