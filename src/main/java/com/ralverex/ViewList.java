package com.ralverex;

import java.util.ArrayList;

/**
 * The listeners that a screen hands its lifecycle calls on to.
 */
public class ViewList extends ArrayList<CrashManagerListener> {
}
