/*
 * Shows a static layout and adds no behaviour of its own; onViewCreated only defers to the base
 * class.
 */
package jp.co.velsafen.htbapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.velsafen.htbapp.R;

public class TopDummyFragment1 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's own root layout_ attributes are not applied against the
        // container.
        return inflater.inflate(R.layout.fragment_top_dummy1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
