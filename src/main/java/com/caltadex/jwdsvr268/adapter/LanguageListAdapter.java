/*
 * Fills a list of language names, one row per array entry, and shows a check icon only on the row
 * whose index equals the position given at construction. Rows are recycled through a ViewHolder
 * kept in each row's tag, so child views are looked up once per inflated row.
 */
package com.caltadex.jwdsvr268.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;

public class LanguageListAdapter extends BaseAdapter {

   private Context mContext;

   private String[] languages;

   /**
    * Index of the row that shows the check mark. A value outside the array's range marks no row,
    * and it stays fixed for this adapter's life.
    */
   private int chooseItem;

   public LanguageListAdapter(Context mContext, String[] languages, int chooseItem) {
            this.mContext = mContext;
            this.languages = languages;
            this.chooseItem = chooseItem;
        }

    @Override
    public int getCount(){
            return languages == null ? 0 : languages.length;
        }

    @Override
    public Object getItem(int position){
            return languages[position];
        }

    @Override
    public long getItemId(int position){
            return position;
        }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
           ViewHolder holder;
            // Only a fresh row is inflated and searched for its children. A recycled row hands
            // back the holder stored in its tag.
            if (convertView == null) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.language_list_item, null);
                    holder = new ViewHolder();
                    convertView.setTag(holder);
                    holder.languageTitle = convertView.findViewById(R.id.languageTitle);
                    holder.languageCheckImg = convertView.findViewById(R.id.languageCheckImg);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.languageTitle.setText(languages[position]);
                // Visibility is set in both branches because a recycled row keeps its last state.
                // For example, a row that showed index 2 checked and is reused for index 5 must
                // hide the icon again.
                if (position == chooseItem) {
                    holder.languageCheckImg.setVisibility(View.VISIBLE);
                } else {
                    holder.languageCheckImg.setVisibility(View.GONE);
                }
            return convertView;
        }

        class ViewHolder{
            TextView languageTitle;
            ImageView languageCheckImg;
        }

}
