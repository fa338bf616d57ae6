package islamic.apps.full.quran.download.loader;

import android.content.Context;

/**
 * A loader of one kind of app data; subclasses keep the context they read from.
 */
public abstract class BaseLoader<T> {

    public BaseLoader(Context context) {
    }

    public abstract T load();
}
