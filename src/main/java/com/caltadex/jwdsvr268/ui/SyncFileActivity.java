/*
 * Lists files reported by a Bluetooth device and keeps phone-side audio recording in step with the
 * device's sync replies. The two buttons send fixed hex commands through sendBtMsg. Replies arrive
 * as EventBus events in recordStatus, which splits them into space-separated tokens: time replies
 * become list rows, and status replies become numbered messages for mHandler. On the main thread,
 * the handler starts, pauses, resumes and stops recording through the AudioRecordFunc singleton
 * and runs a reply timeout. After setSync, the activity and the adapter hold the same list object.
 */
package com.caltadex.jwdsvr268.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.bean.Event;
import com.caltadex.jwdsvr268.service.bt.BtSppConnect;
import com.caltadex.jwdsvr268.speech.manager.MessageStatusRecogListener;
import com.caltadex.jwdsvr268.speech.manager.MyRecognizer;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.audio.AudioFileFunc;
import com.caltadex.jwdsvr268.tool.audio.AudioRecordFunc;
import com.caltadex.jwdsvr268.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SyncFileActivity extends Activity {

    @BindView(R.id.sync_file)
    Button syncFile;
    @BindView(R.id.start_file)
    Button startFile;
    @BindView(R.id.sync_list)
    ListView syncList;

    /**
     * Rows shown in the list. Each button press replaces this with a new empty list, and the
     * adapter receives it only when the next time reply arrives through message 11, so the old
     * rows stay on screen until then.
     */
    List<SyncBean> syncBeans = new ArrayList<>();
    private SyncFileAdapter syncFileAdapter;
    final String TAG = "SyncFileActivity";

    private LoadingDialog loadingDialog;
    private MyRecognizer myRecognizer;

    /**
     * Built as a field with no Looper argument, so it binds to the thread that constructs the
     * activity, which is the main thread. What codes: 0 sends a chosen file's command, 1 is the
     * reply timeout, 2 stops recording, 11 adds a row, and 12 to 14 follow the device's start,
     * pause/resume and end replies.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // 发送所选文件的同步指令
                case 0:
                    String voiceCommand = (String) msg.obj;
                    // Without HFP the command is not sent; it is passed on in a what=2 message 200
                    // ms later, and that message only stops recording.
                    if (!Constant.isHfp) {
                        Message voiceMessage = new Message();
                        voiceMessage.what=2;
                        voiceMessage.obj=voiceCommand;
                        mHandler.removeMessages(0);
                        mHandler.sendMessageDelayed(voiceMessage,200);
                    } else {
                        // Drops any other queued query, then arms the 3000 ms timeout.
                        // recordStatus cancels that timeout with removeMessages(1) when a short 12
                        // reply arrives. The 500 ms sleep blocks the main thread before the
                        // command goes out.
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(1, 3000);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendBtMsg(voiceCommand);
                    }
                    break;
                case 1:// 接收消息超时
                    // Reached only if no short 12 reply removed this message within 3000 ms of the
                    // query.
                    loadingDialog.dismiss();
                    Tool.showToast(SyncFileActivity.this, "超时");
                    break;
                case 2: // 停止录音
                    AudioRecordFunc.getInstance().stopRecord();
                    break;
                case 11:
                    SyncBean syncBean = (SyncBean) msg.obj;
                    // Appends to the activity's current list and hands that list to the adapter,
                    // which also covers the case where a button press swapped in a new list.
                    syncBeans.add(syncBean);
                    syncFileAdapter.setSync(syncBeans);
                    break;
                case 12:
                    loadingDialog.dismiss();
                    Log.e(TAG,"handleMessage: 开始同步");
                    // initFile runs before startRecord so the new recording has a file. The stop
                    // is queued 8000 ms later as message 2, whatever pause or end replies come in
                    // meanwhile.
                    AudioRecordFunc.getInstance().initFile();
                    AudioRecordFunc.getInstance().startRecord();
                    mHandler.sendEmptyMessageDelayed(2,8*1000);
                    break;
                case 13:  // 根据录音状态继续或暂停
                    // Status values 0 and 2 resume recording and any other value pauses it, so one
                    // message code covers both directions.
                    if (AudioFileFunc.recordStatus==0||AudioFileFunc.recordStatus==2) {
                        Log.e(TAG,"handleMessage: 继续同步");
                        AudioRecordFunc.getInstance().startRecord();
                    }else {
                        Log.e(TAG,"handleMessage: 暂停同步");
                        AudioRecordFunc.getInstance().pauseRecord();
                    }
                    break;
                case 14:  // 录音结束，结束录音
                    Log.e(TAG,"handleMessage: 同步结束");
                    AudioRecordFunc.getInstance().stopRecord();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_file);
        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        // The adapter and dialog are created before the item listener or any handler message can
        // use them, because the handler uses both without null checks.
        syncFileAdapter = new SyncFileAdapter();
        loadingDialog = new LoadingDialog(this);
        syncList.setAdapter(syncFileAdapter);

        // 读数据回调
        myRecognizer = new MyRecognizer(this, new MessageStatusRecogListener(mHandler, true));

        syncList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SyncBean syncBean = syncFileAdapter.getItem(position);
                // Cancels a query still waiting from an earlier tap, so rapid taps within a second
                // send only the last tapped row's command.
                mHandler.removeMessages(0);
                // 查询前，刷新一次咪头
                sendBroadcast(new Intent("com.caltadex.jwdsvr268.START_VOICE"));
                loadingDialog.showLoading(getString(R.string.loading_init));
                Message message =new Message();
                message.obj=syncBean.getMsgInfo();
                message.what=0;
                // Sent 1000 ms later with the row's stored reply text as the command, so the
                // device gets back the same token string it reported for that file.
                mHandler.sendMessageDelayed(message,1000);
            }
        });

    }

    @OnClick({R.id.sync_file, R.id.start_file})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.sync_file:   // 查询文件列表
                // The list is reset right after sending. Replies come later through recordStatus
                // and message 11, so the empty list is in place before new rows are added.
                sendBtMsg("AE 11 01 00 00 10 00 BF");
                syncBeans = new ArrayList<>();
                break;
            case R.id.start_file:// 全部开始同步
                sendBtMsg("AE 11 02 00 00 13 00 BF");
                syncBeans = new ArrayList<>();
                break;
        }
    }

    /**
     * Hex text is converted to bytes first, and nothing is sent unless Constant.isConnected is
     * set. When noAudio is set, the bytes are dropped and only the open-audio broadcast goes out.
     * A false result from the SPP send triggers a device re-init broadcast and opens the scan
     * screen.
     */
    public void sendBtMsg(final String msg) {
        final byte[] order = Tool.HexCommandtoByte(msg);
        if (Constant.isConnected) {// 是否已连接蓝牙
            Log.e(TAG,"sendBtMsg: "+msg);
            if (!Constant.noAudio) {
                boolean sent = BtSppConnect.getInstance().sendBtMsg(order);
                if (!sent) {
                    sendBroadcast(new Intent("init_spp_devices"));
                    startActivity(new Intent(this, ScanBtActivity2.class));
                }
            } else { // 请求打开音频
                sendBroadcast(new Intent("com.caltadex.jwdsvr268.TO_OPEN_AUDIO"));
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recordStatus(Event.EventSendMsg sendMsg){
        if (sendMsg.type==1){
            String[] mesgs = sendMsg.msg.split(" ");
            if (mesgs.length > 3) {
                switch (mesgs[1]) {
                    case "11":   //ae 11 xx 31/32 ..
                        if (mesgs[2].equals("31")) {
                            Log.e(TAG, "recordStatus: 文件列表同步完成");
                        } else if (mesgs[2].equals("32")) {
                            Log.e(TAG, "recordStatus: 文件列表同步失败");
                        }
                        break;
                    case "12":  //开始同步文件， 继续同步
                        // Replies longer than eight tokens carry six hex time fields in tokens 2
                        // to 7. For example, "ae 12 18 05 1f 0a 1e 00 bf" gives 24, 5, 31, 10, 30,
                        // 0 and the name "24-5-31_10-30-0". A token that is not hex makes
                        // Integer.valueOf throw NumberFormatException.
                        if (mesgs.length > 8) {  // 时间指令
                            int y = Integer.valueOf(mesgs[2], 16);
                            int m = Integer.valueOf(mesgs[3], 16);
                            int d = Integer.valueOf(mesgs[4], 16);
                            int h = Integer.valueOf(mesgs[5], 16);
                            int mi = Integer.valueOf(mesgs[6], 16);
                            int s = Integer.valueOf(mesgs[7], 16);
                            Log.e(TAG, "recordStatus: ===同步时间指令==="+y+"_"+m+"_"+d+"_"+h+"_"+mi+"_"+s);
                            String fileName = y+"-"+m+"-"+d+"_"+h+"-"+mi+"-"+s;
                            SyncBean syncBean = new SyncBean();
                            syncBean.setFileName(fileName);
                            syncBean.setMsgInfo(sendMsg.msg);
                            Message message=new Message();
                            message.what=11;
                            message.obj = syncBean;
                            mHandler.sendMessage(message);
                        } else {  // 单纯的同步命令，查询单个文件命令
                            // Any short 12 reply, whatever its status, cancels the pending timeout
                            // from message 0.
                            mHandler.removeMessages(1);
                            // With 31 the dialog is dismissed inside message 12, and with 32 it is
                            // dismissed here. Any other status leaves the dialog open with its
                            // timeout already cancelled.
                            if (mesgs[2].equals("31")) {
                                Log.e(TAG, "recordStatus: 开始同步文件，进行录音");
                                mHandler.sendEmptyMessage(12);
                            } else if (mesgs[2].equals("32")) {
                                Log.e(TAG, "recordStatus: 开始同步文件异常");
                                loadingDialog.dismiss();

                            }
                        }
                        break;
                    case "13":
                        // 暂停同步，根据目前状态切换录音
                        if (mesgs[2].equals("31")) {
                            Log.e(TAG, "recordStatus: 暂停同步文件，暂停录音");
                            mHandler.sendEmptyMessage(13);
                        } else if (mesgs[2].equals("32")) {
                            Log.e(TAG, "recordStatus: 暂停同步文件");
                        }

                        break;
                    case "14":
                        // 同步结束，结束录音
                        if (mesgs[2].equals("31")) {
                            Log.e(TAG, "recordStatus: 结束同步文件，结束录音");
                            mHandler.sendEmptyMessage(14);
                        } else if (mesgs[2].equals("32")) {
                            Log.e(TAG, "recordStatus: 同步文件出现异常");
                        }
                        break;
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != myRecognizer) {
            myRecognizer.stop();
            myRecognizer.release();
        }
        // A pending query and its timeout go with the screen; a pending stop (2) still runs.
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        // Once unregistered, no more replies reach recordStatus. Messages 11 to 14 that are
        // already queued are not removed and still run.
        EventBus.getDefault().unregister(this);
    }

    /**
     * One list row: the display name built from the time fields, and the full reply text that is
     * sent back when the row is tapped.
     */
    class SyncBean{
        String msgInfo;
        String fileName;

        public String getMsgInfo() {
            return msgInfo;
        }

        public void setMsgInfo(String msgInfo) {
            this.msgInfo = msgInfo;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    class SyncFileAdapter extends BaseAdapter{
        /**
         * Starts empty so getCount returns 0 before the first setSync. After that it is the
         * activity's own list object, not a copy.
         */
        List<SyncBean> syncBeans;
        public SyncFileAdapter() {
            syncBeans  = new ArrayList<>();
        }

        /**
         * Stores the given reference and redraws. Later additions to that list appear on the next
         * notifyDataSetChanged.
         */
        public void setSync(List<SyncBean> syncBeans){
            this.syncBeans =syncBeans;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return syncBeans.size();
        }

        @Override
        public SyncBean getItem(int position) {
            return syncBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs are just positions, so an ID moves with its row index when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder kept in the view's tag, so findViewById runs only
            // when a row is first inflated.
            ViewHolder viewHolder;
            if (convertView==null){
                convertView= LayoutInflater.from(SyncFileActivity.this).inflate(R.layout.sync_item,null);
                viewHolder = new ViewHolder();
                viewHolder.file_name = convertView.findViewById(R.id.file_name);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            SyncBean syncBean = syncBeans.get(position);
            viewHolder.file_name.setText(syncBean.getFileName());
            return convertView;
        }

        class ViewHolder{
            TextView file_name;
        }
    }
}
