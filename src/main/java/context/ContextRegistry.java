/*
 * Keeps the current Context in a volatile field and tells registered listeners whenever one is
 * attached. A listener added while a context is present is told at once. Detaching notifies no
 * one.
 */
package context;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.jvm.internal.Intrinsics;

public final class ContextRegistry {
    private volatile Context context;
    /**
     * CopyOnWriteArraySet ignores duplicate listeners and lets attachContext iterate a snapshot
     * while others add.
     */
    private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();

    public final void addListener(ContextListener contextListener) {
        Intrinsics.checkNotNullParameter(contextListener, "listener");
        Context context = this.context;
        if (context != null) {
            contextListener.onContextAttached(context);
        }
        this.listeners.add(contextListener);
    }

    public final void detachContext() {
        this.context = null;
    }

    public final void attachContext(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        for (ContextListener listener : this.listeners) {
            listener.onContextAttached(context);
        }
    }
}
