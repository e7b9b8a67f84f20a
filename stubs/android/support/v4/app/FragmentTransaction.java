// Stand-in for the Android support library: v4 FragmentTransaction, handing on to the platform one.
package android.support.v4.app;

public class FragmentTransaction {
    final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        transaction.remove(fragment);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
