/*
 * Takes every platform service from FeedbackHelper and offers it as a PlatformHelper.
 */
package com.ralverex.helpers;

import com.ralverex.PlatformHelper;
import com.ralverex.bigfishreplacer.FeedbackHelper;

public class AmazonPlatformHelper extends FeedbackHelper implements PlatformHelper {
}
