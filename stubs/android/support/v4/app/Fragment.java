// Stand-in for the Android support library: v4 Fragment, handing on to the platform fragments.
// It extends android.app.DialogFragment so that one type covers both kinds of fragment the app
// keeps: a fragment found by tag may be a dialog (IpAntManActivity.showDialog removes it as a
// Fragment). A fragment added to a container shows no dialog: the platform's DialogFragment.onCreate
// sets showsDialog to (container id == 0), and then behaves as a plain Fragment.
package android.support.v4.app;

public class Fragment extends android.app.DialogFragment {

    @Override
    public LoaderManager getLoaderManager() {
        return new LoaderManager(super.getLoaderManager());
    }
}
