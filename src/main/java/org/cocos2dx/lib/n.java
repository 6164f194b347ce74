/*
 * Copies five view ids from R.id into constants of the same one-letter names for this package.
 */
package org.cocos2dx.lib;

import com.ralverex.R;

/**
 * The app's view ids under their short names.
 */
public final class n {
    public static final int d = R.id.d;
    public static final int e = R.id.e;
    public static final int f = R.id.f;
    public static final int g = R.id.g;
    public static final int h = R.id.h;
}
