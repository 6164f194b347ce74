/*
 * Gives FeedbackHelper's platform services the PlatformHelper type the purchase layer returns.
 */
package com.ralverex.helpers;

import com.ralverex.PlatformHelper;
import com.ralverex.bigfishreplacer.FeedbackHelper;

public class GooglePlatformHelper extends FeedbackHelper implements PlatformHelper {
}
