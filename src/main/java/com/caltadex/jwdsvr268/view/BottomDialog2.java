package com.caltadex.jwdsvr268.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.caltadex.jwdsvr268.R;

/**
 * Delete / share bar at the bottom of the screen for the files ticked in edit mode. It takes no
 * focus, so the list behind it can still be ticked. It stays open on a tap; the caller closes it.
 */
public class BottomDialog2 {

    public interface OnClickListener {
        /**
         * @param position 0 = delete, 1 = share
         */
        void onPopItemClick(int position);
    }

    private Context mContext;
    private PopupWindow popupWindow;
    private OnClickListener listener;

    public BottomDialog2(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_bottom_menu, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(false);
        view.findViewById(R.id.view_bottom_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPopItemClick(0);
                }
            }
        });
        view.findViewById(R.id.view_bottom_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPopItemClick(1);
                }
            }
        });
    }

    public void showDialog(OnClickListener listener) {
        this.listener = listener;
        if (popupWindow.isShowing() || !(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }
        popupWindow.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void dismissDialog() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
