package b.d.a;

import android.app.Application;

import com.microsoft.appcenter.crashes.Crashes;

/**
 * Stand-in for the crash SDK's entry point: keeps the log level, the app secret and the user id,
 * and starts the crash service (com.microsoft.appcenter.crashes.Crashes).
 */
public final class b_2 {

    private static int logLevel;
    private static String appSecret;
    private static String userId;

    private b_2() {}

    public static void v(int level) {
        logLevel = level;
    }

    public static void x(Application application, String secret, Class<?> service) {
        appSecret = secret;
        Crashes.start(application);
    }

    public static void w(String id) {
        userId = id;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getUserId() {
        return userId;
    }
}
