// Stand-in for the Android support library: v4 DialogFragment. The dialog work is the platform
// DialogFragment's (see Fragment); this only takes the v4 FragmentTransaction in show.
package android.support.v4.app;

public class DialogFragment extends Fragment {

    public int show(FragmentTransaction transaction, String tag) {
        return show(transaction.transaction, tag);
    }
}
