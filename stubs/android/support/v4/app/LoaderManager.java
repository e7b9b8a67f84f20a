// Stand-in for the Android support library: v4 LoaderManager, handing on to the platform one.
// It extends android.app.LoaderManager so that Fragment.getLoaderManager() can return it; its
// callbacks use the v4 Loader type and are adapted to the platform callbacks.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

@SuppressWarnings("unchecked")
public class LoaderManager extends android.app.LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    final android.app.LoaderManager manager;

    LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        return (Loader<D>) manager.initLoader(id, args, new Callbacks<>(callback));
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        return (Loader<D>) manager.restartLoader(id, args, new Callbacks<>(callback));
    }

    /** Hands the v4 callbacks the platform calls, casting the platform loader back to the v4 type. */
    static class Callbacks<D> implements android.app.LoaderManager.LoaderCallbacks<D> {
        final LoaderCallbacks<D> callbacks;

        Callbacks(LoaderCallbacks<D> callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
            // The returned v4 loader must also be a platform loader, as CursorLoader here is, or
            // this cast throws ClassCastException; library loaders need not be.
            return (android.content.Loader<D>) callbacks.onCreateLoader(id, args);
        }

        @Override
        public void onLoadFinished(android.content.Loader<D> loader, D data) {
            callbacks.onLoadFinished((Loader<D>) loader, data);
        }

        @Override
        public void onLoaderReset(android.content.Loader<D> loader) {
            callbacks.onLoaderReset((Loader<D>) loader);
        }
    }

    // The platform's abstract members, handed on.
    @Override
    public <D> android.content.Loader<D> initLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callback) {
        return manager.initLoader(id, args, callback);
    }

    @Override
    public <D> android.content.Loader<D> restartLoader(int id, Bundle args, android.app.LoaderManager.LoaderCallbacks<D> callback) {
        return manager.restartLoader(id, args, callback);
    }

    @Override
    public void destroyLoader(int id) {
        manager.destroyLoader(id);
    }

    @Override
    public <D> android.content.Loader<D> getLoader(int id) {
        return manager.getLoader(id);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        manager.dump(prefix, fd, writer, args);
    }
}
