/*
 * A list adapter that shows each DeviceEntry's device name and a status line chosen from its
 * integer state. The constructor and setDeviceList keep the caller's list as given, and
 * setDeviceList redraws the list. isConnecting is only stored and read back here.
 */
package com.caltadex.jwdsvr268.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.DeviceEntry;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    private List<DeviceEntry> mItems;
    final String TAG = "DeviceListAdapter";
    private Context mContext;
    private boolean isConnecting = false;

    private LayoutInflater mInflater;

    public DeviceListAdapter(Context context, List<DeviceEntry> devices) {
        this.mItems = devices;
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public void setDeviceList(List<DeviceEntry> devices) {
        this.mItems = devices;
        notifyDataSetChanged();
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
    }

    @Override
    public int getCount() {
        // The list has to be non-null, since size is called on it directly.
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder itemHolder;
        // A new holder is tied to the view by the setTag at the end of getView, which runs in both
        // branches.
        if (convertView == null) {
            itemHolder = new ItemHolder();
            convertView = mInflater.inflate(R.layout.device_list_item_tmp, null);
            itemHolder.name = convertView.findViewById(R.id.deviceName);
            itemHolder.state = convertView.findViewById(R.id.deviceState);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }
        // State chooses the label: 3 hides it while still setting the disconnected text; 1, 2 and
        // SPP_CONNECTING all show the connecting text; SPP_CONNECTED shows connected; 5 shows
        // media pairing; any other value hides it.
        DeviceEntry item = mItems.get(position);
        itemHolder.name.setText(item.device.getName());

        //状态
        switch (item.state) {
            case 3:
                itemHolder.state.setVisibility(View.GONE);
                itemHolder.state.setText(R.string.notice_device_disconnected);
                break;
            case 1:
                itemHolder.state.setVisibility(View.VISIBLE);
                itemHolder.state.setText(R.string.notice_device_connecting);
                break;
            case BluzDeviceFactory.ConnectionState.SPP_CONNECTED:
                itemHolder.state.setVisibility(View.VISIBLE);
                itemHolder.state.setText(R.string.notice_device_connected);
                break;
            case 5:
                itemHolder.state.setVisibility(View.VISIBLE);
                itemHolder.state.setText(R.string.notice_device_media_pairing);
                break;
            case 2:
                itemHolder.state.setVisibility(View.VISIBLE);
                itemHolder.state.setText(R.string.notice_device_connecting);
                break;
            case BluzDeviceFactory.ConnectionState.SPP_CONNECTING:
                itemHolder.state.setVisibility(View.VISIBLE);
                itemHolder.state.setText(R.string.notice_device_connecting);
                break;
            default:
                itemHolder.state.setVisibility(View.GONE);
                break;
        }

        // Long names are cut off with an ellipsis at the end.
        itemHolder.name.setEllipsize(TextUtils.TruncateAt.END);

        convertView.setTag(itemHolder);
        return convertView;
    }

    /**
     * Cuts the name at the last "_BLE", in any letter case, but only when the name contains "_",
     * e.g. "Speaker_ble" becomes "Speaker"; a name with an underscore must also contain "_BLE".
     */
    private String subName(String name) {
        String devName = name;
        if (name.contains("_")) {
            int position = devName.toUpperCase().lastIndexOf("_BLE");
            devName = devName.substring(0, position);
        }
        return devName;
    }

    /**
     * Holds the views looked up once for each inflated row.
     */
    public final class ItemHolder {
        public ImageView image = null;
        public TextView name = null;
        public TextView state = null;
        public ImageButton shutdown = null;

    }
}
