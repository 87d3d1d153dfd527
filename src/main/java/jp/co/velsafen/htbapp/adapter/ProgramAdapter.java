/*
 * Supplies spinner rows for programs from parallel lists of names, times, drawable names and color
 * strings, all indexed by the same position. The constructor resolves every drawable name to a
 * resource id up front. getView shows only the name in the closed spinner; getDropDownView fills
 * title, time, image and background of each drop-down row, keeping child views in a holder stored
 * as the row's tag for reuse. getCount uses names, so times, images and colors must be at least as
 * long.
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

public class ProgramAdapter extends BaseAdapter {

    /**
     * Caches child views so recycled rows avoid repeated findViewById calls.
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
     * Drawable ids matched to positions; a name with no matching drawable resolves to 0.
     */
    private int[] imageIDs;
    /**
     * Each entry is either text Color.parseColor accepts, like "#00FF00", or empty for white.
     */
    private ArrayList<String> colors;
    private Resources res;

    public ProgramAdapter(Context context, int layout_id, ArrayList<String> names, ArrayList<String> times, ArrayList<String> images, ArrayList<String> colors) {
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
        // The loop runs over names.size(), so images must hold at least that many names.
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
        // Requires rnb_spinner's root and any reused convertView to be a TextView.
        TextView textView = (TextView) v;
        textView.setText(text);
        return v;
    }

    // プルダウンリストの各項目の表示部分を構成する
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A holder is created only when inflating; reused rows get theirs back from the tag.
        if(convertView == null) {
            // 各リストの項目をレイアウトファイルから生成
            convertView = inflater.inflate(layoutID, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.pg_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.pg_time);
            holder.imageView = (ImageView) convertView.findViewById(R.id.pg_image);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(names.get(position));
        holder.timeView.setText(times.get(position));
        holder.imageView.setImageResource(imageIDs[position]);

        Log.i("Adapter", colors.get(position));

        // A white fallback is set explicitly since reused rows would otherwise show the previous
        // row's color; unparseable text makes parseColor throw IllegalArgumentException.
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
        // The size of names decides how many rows exist.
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
        // Returns the position as an Integer rather than the row's data.
        return position;
    }

}
