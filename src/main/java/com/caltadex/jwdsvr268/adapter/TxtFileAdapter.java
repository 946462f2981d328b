/*
 * Lists text file entries with their title, date, size and content, and keeps a checked state per
 * position for a multi-select edit mode. setFileItemList replaces the data and resets that state
 * to all unchecked. selectAll and the static accessors read or rewrite the state, and getView
 * copies it onto each row's checkbox. Outside edit mode, each row shows delete and share icons
 * whose clicks report the row position to the registered OnTxtClickListener. The selection map is
 * static, so all instances of this adapter share it.
 */
package com.caltadex.jwdsvr268.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.TxtFileBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TxtFileAdapter extends BaseAdapter {
	final String TAG = "TxtFilesListAdapter";
	private Context mContext;
	private List<TxtFileBean> mFileItemList;
	/**
	 * Because this map is static, it is shared across adapter instances and is not tied to one
	 * list.
	 */
	private static Map<Integer,Boolean> isSelected;//用于记录每一项的选中状态
	private boolean is_mSelected = false;
	private boolean is_mEdit = false;
	private OnTxtClickListener onTxtClickListener;

	/**
	 * A new empty map replaces the old selection, dropping earlier checks. Positions are filled
	 * with false only when the list is non-empty; an empty list leaves the map empty.
	 */
	public void setFileItemList(List<TxtFileBean> fileItemList) {
		this.mFileItemList = fileItemList;
		isSelected = new HashMap<>();
		notifyDataSetChanged();
		if (fileItemList.size()>0){
			isAllNoSelect();
		}
	}

	/**
	 * Redraws every row so that the checkbox, or the delete and share icons, appear at once.
	 */
	public void setIs_mEdit(boolean is_mEdit) {
		this.is_mEdit = is_mEdit;
		notifyDataSetChanged();
	}

	public static Map<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public static void setIsSelected(Map<Integer, Boolean> isSelected) {
		TxtFileAdapter.isSelected = isSelected;
	}

	private void isAllSelect(){
		for (int i = 0 ; i < mFileItemList.size() ; i++){
			getIsSelected().put(i,true);
		}
	}

	private void isAllNoSelect(){
		for (int i = 0 ; i < mFileItemList.size() ; i++){
			getIsSelected().put(i,false);
		}
	}


	/**
	 * Overwrites every position from 0 to size-1, then redraws so the checkboxes follow the new
	 * state.
	 */
	public void selectAll(boolean is_selectAll) {

		//全选或全不选
		if (is_selectAll){
			isAllSelect();
		}else {
			isAllNoSelect();
		}
		notifyDataSetChanged();
	}

	//获取选中的条数
	public static int getSelectSize(){
		// Walks the shared map and counts entries whose value is true. For example, {0=true,
		// 1=false, 2=true} gives 2.
		List<Integer> selectedPositions = new ArrayList<>();
		for (Map.Entry<Integer,Boolean> entry : getIsSelected().entrySet()){
			int position = entry.getKey();
			if (entry.getValue()) {
				selectedPositions.add(position);
			}
		}
		return selectedPositions.size();
	}


	public TxtFileAdapter(Context context) {
		mContext = context;
		// Starting with an empty list means getCount returns 0 before any data is set.
		mFileItemList = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return (mFileItemList == null) ? 0 : mFileItemList.size();
	}

	@Override
	public TxtFileBean getItem(int position) {
		return mFileItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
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

		//获取列表中的每一项的数据
		final TxtFileBean bean = mFileItemList.get(position);

		// Edit mode shows only the checkbox, and normal mode shows only the delete and share
		// icons. All three views are set each time because recycled rows carry their previous
		// state.
		if (is_mEdit){
			holder.cb_select.setVisibility(View.VISIBLE);
			holder.file_delete.setVisibility(View.GONE);
			holder.file_share.setVisibility(View.GONE);
		}else {
			holder.cb_select.setVisibility(View.GONE);
			holder.file_delete.setVisibility(View.VISIBLE);
			holder.file_share.setVisibility(View.VISIBLE);
		}

		//注意先后顺序
		if (isSelected.get(position) != null){
			// Only positions present in the map update the checkbox; a position with no entry
			// keeps whatever state the recycled row last had. isSelected must already exist, which
			// only setFileItemList or setIsSelected ensures.
			holder.cb_select.setChecked(isSelected.get(position));
		}

		holder.file_name.setText(bean.get_title());
		holder.file_date.setText(bean.get_date());
		// The view named file_time shows the bean's size value.
		holder.file_time.setText(bean.get_size());
		holder.file_content.setText(bean.get_content());

		// Listeners are rebound on every call so a recycled row reports its current position. A
		// listener must be set through setOnTxtMenuClickListener before any icon is clicked.
		holder.file_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTxtClickListener.onDeleteClick(position);
			}
		});

		holder.file_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTxtClickListener.onShareClick(position);
			}
		});


		return convertView;
	}


	public final class ViewHolder {
		public CheckBox cb_select;
		public TextView file_name;
		public TextView file_content;
		public TextView file_time;
		public TextView file_date;
		public ImageView file_delete;
		public ImageView file_share;
	}

	public void setOnTxtMenuClickListener(OnTxtClickListener onTxtClickListener) {
		this.onTxtClickListener = onTxtClickListener;
	}

	public interface OnTxtClickListener {
		void onDeleteClick(int position);
		void onShareClick(int position);
	}


}
