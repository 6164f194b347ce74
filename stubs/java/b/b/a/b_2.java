package b.b.a;

import android.content.Context;

/**
 * Stand-in for the publisher SDK: its builder initialises it with the game's app id.
 */
public final class b_2 {

    private static String appId;
    private static int initializations;

    private b_2() {}

    public static String getAppId() {
        return appId;
    }

    public static int getInitializations() {
        return initializations;
    }

    public static final class a_2 {
        public a_2 b(boolean value) {
            return this;
        }

        public a_2 c(boolean value) {
            return this;
        }

        public a_2 d(f logLevel) {
            return this;
        }

        /**
         * Initialises the SDK. Throws on a missing context or an empty app id.
         */
        public void a(Context context, String appId) {
            if (context == null || appId == null || appId.isEmpty())
                throw new IllegalArgumentException("The SDK needs a context and an app id");
            b_2.appId = appId;
            initializations++;
        }
    }
}
