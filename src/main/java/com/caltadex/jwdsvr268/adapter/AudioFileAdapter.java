/*
 * A list adapter for recording files. Each row shows the title, date, length and content text
 * ("..." when empty), with delete and share buttons in normal mode and a checkbox in their place
 * in edit mode. Selection is a static map from list position to boolean, shared by all instances:
 * setFileItemList replaces and clears it, and selectAll, getSelectSize and getSelectList use it.
 * Edit and select-all changes go to an UpdateTop2Listener. Row button clicks go by position to the
 * OnAudioClickListener, which has to be set before a row can be clicked.
 */
package com.caltadex.jwdsvr268.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.RecordingFileBean;
import com.caltadex.jwdsvr268.impl.UpdateTop2Listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: RecordFile
 */


public class AudioFileAdapter extends BaseAdapter {
    private List<RecordingFileBean> mFileItemList;
    final String TAG = "AudioFileAdapter";
    private Context mContext;
    private OnAudioClickListener onAudioClickListener;
    /**
     * Keyed by list position, not by file, so a selection means nothing once the list changes. It
     * is null until the first setFileItemList.
     */
    private static Map<Integer, Boolean> isSelected;
    private boolean isAll = false, isEdit = false;
    private UpdateTop2Listener updateTopListener;

    /**
     * The list starts empty, but the selection map isn't created here; static getSelectSize needs
     * setFileItemList to have been called first.
     */
    public AudioFileAdapter(Context context, UpdateTop2Listener updateTopListener) {
        this.mContext = context;
        this.mFileItemList = new ArrayList<>();
        this.updateTopListener = updateTopListener;
    }

    /**
     * Stores the caller's list reference and starts a fresh map, dropping any earlier selection;
     * for a non-empty list every position is then set to false, e.g. three items give {0:false,
     * 1:false, 2:false}.
     */
    public void setFileItemList(List<RecordingFileBean> items) {
        this.mFileItemList = items;
        isSelected = new HashMap<>();
        this.notifyDataSetChanged();
        if (items.size() > 0)
            isAllNoSelect();

    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * The listener hears the new mode before the rows are redrawn with or without checkboxes.
     */
    public void setEdit(boolean edit) {
        isEdit = edit;
        updateTopListener.updateTop(isEdit);
        this.notifyDataSetChanged();
    }

    public boolean isAll() {
        return isAll;
    }

    /**
     * Only records the flag and informs the listener; the map and the rows are changed by
     * selectAll, not here.
     */
    public void setAll(boolean all) {
        isAll = all;
        updateTopListener.selectAll(isAll);
    }

    public static Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(Map<Integer, Boolean> isSelected) {
        AudioFileAdapter.isSelected = isSelected;
    }

    private void isAllSelect() {
        for (int i = 0; i < mFileItemList.size(); i++) {
            getIsSelected().put(i, true);
        }

    }

    private void isAllNoSelect() {
        for (int i = 0; i < mFileItemList.size(); i++) {
            getIsSelected().put(i, false);
        }
    }

    /**
     * Writes true or false for every position 0..size-1, then redraws so the checkboxes show the
     * new state.
     */
    public void selectAll(boolean ischeck) {
        if (ischeck) {
            isAllSelect();
        } else {
            isAllNoSelect();
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the true entries, e.g. {0:true, 1:false, 2:true} gives 2.
     */
    public static int getSelectSize() {
        List<Integer> selectedPositions = new ArrayList<>();
        Map<Integer, Boolean> selectItems = getIsSelected();
        for (Map.Entry<Integer, Boolean> entry : selectItems.entrySet()) {
            int key = entry.getKey();
            boolean isShow = entry.getValue();
            if (isShow) {
                selectedPositions.add(key);
            }
        }
        return selectedPositions.size();
    }

    /**
     * Maps each true position back to its item through getItem; the result follows HashMap
     * iteration order, not necessarily list order.
     */
    public List<RecordingFileBean> getSelectList() {
        List<RecordingFileBean> list = new ArrayList<>();
        Map<Integer, Boolean> selectItems = getIsSelected();
        for (Map.Entry<Integer, Boolean> entry : selectItems.entrySet()) {
            int key = entry.getKey();
            boolean isShow = entry.getValue();
            if (isShow) {
                list.add(getItem(key));
            }
        }
        return list;
    }


    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mFileItemList == null ? 0 : mFileItemList.size();
    }

    @Override
    public RecordingFileBean getItem(int postion) {
        return mFileItemList.get(postion);
    }

    @Override
    public long getItemId(int postion) {
        // The position doubles as the id, so ids aren't stable when the list changes.
        return postion;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.recordfile_list_item, null);
            holder = new ViewHolder();
            holder.cb_select = convertView.findViewById(R.id.selected);
            holder.file_name = convertView.findViewById(R.id.file_name);
            holder.file_content = convertView.findViewById(R.id.file_content);
            holder.file_time = convertView.findViewById(R.id.file_time);
            holder.file_date = convertView.findViewById(R.id.file_date);
            holder.file_delete = convertView.findViewById(R.id.file_delete);
            holder.file_share = convertView.findViewById(R.id.file_share);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecordingFileBean fileInfo = mFileItemList.get(position);

        // Edit mode swaps the delete and share buttons for the checkbox; both branches set all
        // three because the row view may be recycled.
        if (isEdit) {
            holder.cb_select.setVisibility(View.VISIBLE);
            holder.file_delete.setVisibility(View.GONE);
            holder.file_share.setVisibility(View.GONE);
        } else {
            holder.cb_select.setVisibility(View.GONE);
            holder.file_delete.setVisibility(View.VISIBLE);
            holder.file_share.setVisibility(View.VISIBLE);
        }
        // The checkbox is only set when the map has an entry for this position.
        if (isSelected.get(position) != null)
            holder.cb_select.setChecked(isSelected.get(position));
        holder.file_name.setText(fileInfo.get_title());
        holder.file_date.setText(fileInfo.get_desTime());
        holder.file_time.setText(fileInfo.get_longTime());
        // TextUtils.isEmpty treats null and "" alike, and both show "...".
        if (!TextUtils.isEmpty(fileInfo.get_content())) {

            holder.file_content.setText(fileInfo.get_content());
        } else
            holder.file_content.setText("...");
        // The listener captures the position the row was bound with and passes it on to the click
        // callback.
        holder.file_delete.setOnClickListener(new View.OnClickListener() {
            @Override            //删除此条
            public void onClick(View v) {
                onAudioClickListener.onDeleteClick(position);
            }
        });
        holder.file_share.setOnClickListener(new View.OnClickListener() {
            @Override            //分享
            public void onClick(View v) {
                onAudioClickListener.onShareClick(position);
            }
        });
        return convertView;
    }

    public void setOnAudioClickListener(OnAudioClickListener onAudioClickListener) {
        this.onAudioClickListener = onAudioClickListener;
    }

    public interface OnAudioClickListener {
        void onDeleteClick(int postion);

        void onShareClick(int postion);
    }

    public final class ViewHolder {
        TextView file_name, file_content, file_time, file_date;
        ImageView file_delete, file_share;
        public CheckBox cb_select;
    }
}
