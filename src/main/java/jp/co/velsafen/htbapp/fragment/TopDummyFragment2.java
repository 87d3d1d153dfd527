/*
 * Shows a static placeholder view inflated from a layout, adding nothing to the default fragment
 * lifecycle.
 */
package jp.co.velsafen.htbapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.velsafen.htbapp.R;

public class TopDummyFragment2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null root leaves the layout's root layout params unapplied; the fragment manager
        // attaches the returned view.
        return inflater.inflate(R.layout.fragment_top_dummy2,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
