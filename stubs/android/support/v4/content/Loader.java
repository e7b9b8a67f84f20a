// Stand-in for the Android support library: v4 Loader. The loading is done by the platform loaders;
// this is the v4 type the callbacks name, an interface so that CursorLoader can extend the platform
// android.content.CursorLoader and still be a v4 Loader.
package android.support.v4.content;

public interface Loader<D> {
}
