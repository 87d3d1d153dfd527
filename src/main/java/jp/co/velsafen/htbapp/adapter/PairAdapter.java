/*
 * Shows each KeyValuePair's value, not its key, in both the closed spinner and its drop-down list.
 * Each override lets ArrayAdapter inflate or recycle the row, then replaces its text, so the
 * layout's root must be a TextView.
 */
package jp.co.velsafen.htbapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PairAdapter extends ArrayAdapter<KeyValuePair> {

    public PairAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public PairAdapter(Context context, int layoutId, List<KeyValuePair> list) {
        super(context, layoutId, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ArrayAdapter first writes the item's toString() text, which is overwritten here with the
        // value.
        TextView tv = (TextView) super.getView(position, convertView, parent);
        tv.setText(getItem(position).getValue());
        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
        tv.setText(getItem(position).getValue());
        return tv;
    }
}
