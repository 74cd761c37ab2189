package context;

import android.content.Context;

/**
 * Notified by ContextRegistry when a context is attached.
 */
public interface ContextListener {
    void onContextAttached(Context context);
}
