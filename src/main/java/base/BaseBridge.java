/*
 * Base for JavaScript bridges, holding the Context given at construction and a fragment that
 * subclasses may set.
 */
package base;

import android.content.Context;

public class BaseBridge {

    private final Context context;
    protected BaseWebFragment fragment;

    public BaseBridge(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
