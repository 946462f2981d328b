/*
 * A list adapter for a folder-and-file listing of recordings. A folder row shows its title and,
 * unless isUsbDir is set, a folder icon; a file row shows the processed name, date, length,
 * content text and a menu button. Selection works as in the recording list: a static
 * position-keyed map that setFileItemList rebuilds and clears, selectAll fills and getSelectSize
 * counts. Every bound row reports to the UpdateTopListener, and clicks on a file row's menu go to
 * an OnFileItemClickListener with the clicked view and position.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.DirRecordFileBean;
import com.caltadex.jwdsvr268.impl.UpdateTopListener;
import com.caltadex.jwdsvr268.tool.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: RecordFile
 */

public class DirFileAdapter extends BaseAdapter {
    private List<DirRecordFileBean> mFileItemList;
    final String TAG = "FileAdapter";
    private Context mContext;
    private OnFileItemClickListener onFileItemClickListener;
    /**
     * Static, so every instance shares one map; it is null until setFileItemList runs.
     */
    private static Map<Integer, Boolean> isSelected;

    /**
     * In edit mode the rows show checkboxes in place of the menu button.
     */
    private boolean is_mEdit = false;
    private UpdateTopListener updateTopListener;

    /**
     * The top-bar listener given here can be replaced later through setUpdateTopListener.
     */
    public DirFileAdapter(Context context, UpdateTopListener updateTopListener) {
        this.mContext = context;
        this.updateTopListener = updateTopListener;
        this.mFileItemList = new ArrayList<DirRecordFileBean>();
    }

    public void setIs_mEdit(boolean is_mEdit) {
        this.is_mEdit = is_mEdit;
        notifyDataSetChanged();
    }

    /**
     * The map is cleared and filled before notifyDataSetChanged, so the redraw finds an entry for
     * each position, e.g. two items give {0:false, 1:false}.
     */
    public void setFileItemList(List<DirRecordFileBean> items) {
        this.mFileItemList = items;
        isSelected = new HashMap<>();
        if (items.size() > 0)
            isAllNoSelect();
        this.notifyDataSetChanged();
    }


    public static Map<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(Map<Integer, Boolean> isSelected) {
        DirFileAdapter.isSelected = isSelected;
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

    public void selectAll(boolean ischeck) {
        if (ischeck) {
            isAllSelect();
        } else {
            isAllNoSelect();
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the true entries in the shared map, e.g. {0:false, 1:true} gives 1.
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


    @Override
    public int getCount() {
        return mFileItemList == null ? 0 : mFileItemList.size();
    }

    @Override
    public DirRecordFileBean getItem(int postion) {
        return mFileItemList.get(postion);
    }

    @Override
    public long getItemId(int postion) {
        // The position doubles as the id, so ids shift when the list changes.
        return postion;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audiofile_list_item, null);
            holder = new ViewHolder();
            holder.fileLayout = convertView.findViewById(R.id.fileLayout);
            holder.cb_select = convertView.findViewById(R.id.selected);
            holder.file_img = convertView.findViewById(R.id.file_img);
            holder.file_name = convertView.findViewById(R.id.file_name);
            holder.file_content = convertView.findViewById(R.id.file_content);
            holder.file_time = convertView.findViewById(R.id.file_time);
            holder.file_date = convertView.findViewById(R.id.file_date);
            holder.file_menu = convertView.findViewById(R.id.file_menu);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The share icon is set on every bind because the row view may be recycled.
        holder.file_menu.setImageResource(R.drawable.select_share);
        if (is_mEdit) {
            holder.cb_select.setVisibility(View.VISIBLE);
            holder.file_menu.setVisibility(View.GONE);
        } else {
            holder.cb_select.setVisibility(View.GONE);
            holder.file_menu.setVisibility(View.VISIBLE);
        }

        // updateTop is called for each row as it is bound, so the value the listener last received
        // comes from the most recently bound row: false if isUsbDir is set, otherwise true.
        DirRecordFileBean fileInfo = mFileItemList.get(position);
        //checkbox显示
        if (isSelected.get(position) != null) {
            holder.cb_select.setChecked(isSelected.get(position));
        }
        //根据是否为usb目录更新顶部栏
        if (fileInfo.isUsbDir())
            updateTopListener.updateTop(false);
        else
            updateTopListener.updateTop(true);
        // A folder row hides the menu, date, length and content and returns right after setting
        // its title, so no file text or click listener is bound for it.
        if (fileInfo.isDir()) {
            holder.file_menu.setVisibility(View.GONE);
            holder.file_date.setVisibility(View.GONE);
            holder.file_time.setVisibility(View.GONE);
            holder.file_name.setText(fileInfo.get_title());
            holder.file_content.setVisibility(View.GONE);
            if (fileInfo.isUsbDir()) {
                holder.file_img.setVisibility(View.GONE);
            } else {
                holder.file_img.setVisibility(View.VISIBLE);
            }

            return convertView;
        } else {
            // A file row makes visible again what a folder row hides, since the recycled view may
            // have shown a folder before.
            holder.file_menu.setVisibility(View.VISIBLE);
            holder.file_date.setVisibility(View.VISIBLE);
            holder.file_time.setVisibility(View.VISIBLE);
            holder.file_menu.setVisibility(View.VISIBLE);
            holder.file_img.setVisibility(View.GONE);
            holder.file_content.setVisibility(View.VISIBLE);
        }
        // The title shown is passed through FileUtils.ReplaceFileName; the bean's own title is
        // left as it is.
        holder.file_name.setText(FileUtils.ReplaceFileName(fileInfo.get_title()));
        holder.file_date.setText(fileInfo.get_desTime());
        holder.file_time.setText(fileInfo.get_longTime());
        // Content text appears only when isTransfer is set and the text is non-empty; otherwise
        // "..." is shown.
        if (fileInfo.isTransfer() && !TextUtils.isEmpty(fileInfo.get_content())) {
            holder.file_content.setText(fileInfo.get_content());
        } else
            holder.file_content.setText("...");
        // The callback gets the clicked menu view together with the position the row was bound
        // with.
        holder.file_menu.setOnClickListener(new View.OnClickListener() {
            @Override            //菜单
            public void onClick(View v) {
                onFileItemClickListener.onFileItemClick(v, position);

            }
        });

        return convertView;
    }

    public void setOnFileItemClickListener(OnFileItemClickListener onFileItemClickListener) {
        this.onFileItemClickListener = onFileItemClickListener;
    }

    public interface OnFileItemClickListener {
        void onFileItemClick(View v, int position);
    }

    public final class ViewHolder {
        RelativeLayout fileLayout;
        TextView file_name, file_content, file_time, file_date;
        ImageView file_img, file_menu;
        CheckBox cb_select;
    }

    public void setUpdateTopListener(UpdateTopListener updateTopListener) {
        this.updateTopListener = updateTopListener;
    }
}
