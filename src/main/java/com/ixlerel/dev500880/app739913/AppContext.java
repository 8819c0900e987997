package com.ixlerel.dev500880.app739913;

import android.content.Context;

/**
 * The running application, for the static callers that are handed no context (NetworkUtils and
 * the cache directory of AudioCacheMap). The platform keeps it in ActivityThread.
 */
final class AppContext {
    private AppContext() {
    }

    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
