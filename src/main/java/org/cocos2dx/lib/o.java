/*
 * Copies one layout id from R.layout under the same name.
 */
package org.cocos2dx.lib;

import com.ralverex.R;

/**
 * The app's layouts under their short names.
 */
public final class o {
    public static final int a = R.layout.a;
}
