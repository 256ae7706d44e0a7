// Stand-in for the Fragmentation library (me.yokeyword.fragmentation): only what this app calls.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public class SupportFragment extends Fragment {
    private boolean lazyInitDone;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!lazyInitDone && getView() != null) {
            lazyInitDone = true;
            onLazyInitView(savedInstanceState);
        }
    }

    /** Called once, when the fragment is first shown and its view exists. */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    /** Puts toFragment in this fragment's container in its place. */
    public void replaceFragment(SupportFragment toFragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(getId(), toFragment, toFragment.getClass().getName());
        if (addToBackStack) transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }
}
