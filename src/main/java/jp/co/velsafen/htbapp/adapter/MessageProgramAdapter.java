/*
 * Supplies spinner rows for message programs from parallel lists of names, times, drawable names
 * and color strings, all indexed by the same position. The constructor turns each drawable name
 * into a resource id once, so rows only look up an int. getView shows just the name in the closed
 * spinner, while getDropDownView fills title, time, image and background for each list row and
 * reuses rows through a holder kept in the view's tag. The count comes from names, so the other
 * lists need at least as many entries.
 */
package jp.co.velsafen.htbapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velsafen.htbapp.R;

public class MessageProgramAdapter extends BaseAdapter {

    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView titleView;
        TextView timeView;
        ImageView imageView;
    }

    private LayoutInflater inflater;
    private Context cont;
    private int layoutID;
    private ArrayList<String> names;
    private ArrayList<String> times;
    private ArrayList<String> images;
    /**
     * One resource id per position; getIdentifier yields 0 for a name with no matching drawable.
     */
    private int[] imageIDs;
    /**
     * Strings in a form Color.parseColor accepts, such as "#FF0000", or an empty string for white.
     */
    private ArrayList<String> colors;
    private Resources res;

    public MessageProgramAdapter(Context context, int layout_id, ArrayList<String> names, ArrayList<String> times, ArrayList<String> images, ArrayList<String> colors) {
        this.cont = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutID = layout_id;
        this.names = names;
        this.times = times;
        this.images = images;
        this.imageIDs = new int[images.size()];
        this.colors = colors;

        // 画像も数字ではなくファイル名で設定してるが、一度idを検出しそのidでアタッチする
        this.res = context.getResources();
        // The bound is names.size(), so images must have at least that many entries.
        int imsize = this.names.size();
        for(int ii = 0; ii < imsize; ii++){
            this.imageIDs[ii] = res.getIdentifier(this.images.get(ii), "drawable", this.cont.getPackageName());
        }
    }

    // 実際に項目選択されたときに表示される表示部分
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            LayoutInflater li = LayoutInflater.from(this.cont);
            v = li.inflate(R.layout.rnb_spinner, null);
        }
        String text = names.get(position);
        // The cast needs the root of rnb_spinner, and any view handed back for reuse, to be a
        // TextView.
        TextView textView = (TextView) v;
        textView.setText(text);
        return v;
    }

    // プルダウンリストの各項目の表示部分を構成する
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only freshly inflated rows get a holder; a recycled row already carries the one set in
        // this branch.
        if(convertView == null) {
            // 各リストの項目をレイアウトファイルから生成
            convertView = inflater.inflate(layoutID, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.msg_pg_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.msg_pg_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.msg_pg_image);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(names.get(position));
        holder.timeView.setText(times.get(position));
        holder.imageView.setImageResource(imageIDs[position]);

        Log.i("Adapter", colors.get(position));

        // Both branches set a color because a recycled row keeps its old background; parseColor
        // throws IllegalArgumentException on text it cannot read.
        if(!colors.get(position).equals("")){
            convertView.setBackgroundColor(Color.parseColor(colors.get(position)));
        } else{
            convertView.setBackgroundColor(Color.WHITE);
        }

        return convertView;
    }

    // 要素の個数を返す
    @Override
    public int getCount() {
        // The count follows names only.
        return names.size();
    }

    // IDを返す
    @Override
    public long getItemId(int position) {
        return position;
    }

    // Itemを得る
    @Override
    public Object getItem(int position) {
        // The position itself is returned, boxed as an Integer, not the entry's data.
        return position;
    }

}
