package com.ralverex;

import com.ralverex.bigfish.PlatformServices;

/**
 * The platform services that BigFishNativeBridge.getPlatform() hands out.
 */
public interface PlatformHelper extends PlatformServices {
}
