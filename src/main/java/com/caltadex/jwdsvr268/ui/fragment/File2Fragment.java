/*
 * Lists the recordings returned by LocalAudioListTask and lets the user open, rename, share,
 * delete, search and multi-select them. initData shows a loading dialog and starts the task with
 * `handler` and code 1. `handler` stores the list in mRecordingFileList and gives it to the
 * adapter, or shows the empty view. Rename and delete also change info.txt under
 * Constant.LOCAL_OTG_PATH, whose lines start with a title and a tab, and then reload. If recording
 * or speech is running, tapping an item first asks to stop it by broadcast. mHandler then polls
 * Constant.isRecord every 200 ms before opening PlayRecordActivity, and a 3000 ms message ends the
 * polling.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.adapter.AudioFileAdapter;
import com.caltadex.jwdsvr268.bean.RecordingFileBean;
import com.caltadex.jwdsvr268.impl.UpdateTop2Listener;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.LocalAudioListTask;
import com.caltadex.jwdsvr268.tool.PinyinUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.ui.PlayRecordActivity;
import com.caltadex.jwdsvr268.view.BottomDialog2;
import com.caltadex.jwdsvr268.view.ClearEditText;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.MessageShowDialog;
import com.caltadex.jwdsvr268.view.MyShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the adapter's per-row delete and share callbacks, and the edit-mode header callbacks
 * updateTop and selectAll.
 */
public class File2Fragment extends Fragment implements AudioFileAdapter.OnAudioClickListener, UpdateTop2Listener {
    @BindView(R.id.searchFile)
    ImageView searchFile;
    @BindView(R.id.searchEdit)
    ClearEditText searchEdit;
    @BindView(R.id.cancelSearch)
    TextView cancelSearch;
    @BindView(R.id.searchLayout)
    LinearLayout searchLayout;
    @BindView(R.id.file_list)
    ListView fileList;
    @BindView(R.id.noFile)
    TextView noFile;
    @BindView(R.id.edit_file)
    TextView editFile;
    @BindView(R.id.recordView)
    View recordView;
    @BindView(R.id.titleLayout)
    RelativeLayout titleLayout;
    /**
     * Holds the item last tapped, long-pressed, deleted or shared. Dialog callbacks and mHandler
     * read it when they run, so they act on whichever item was chosen most recently.
     */
    RecordingFileBean recordingFileBean;
    String TAG = "File2Fragment";
    @BindView(R.id.tv_cancel)
    TextView tvCancel;
    @BindView(R.id.tv_all)
    TextView tvAll;
    private AudioFileAdapter audioFileAdapter;
    /**
     * Holds the full, unfiltered result of the last load. Search filters from it, and select-all
     * and bulk delete compare their counts against its size.
     */
    private List<RecordingFileBean> mRecordingFileList = new ArrayList<>();
    private BottomDialog2 bottomDialog;
    private MessageShowDialog messageShowDialog;
    /**
     * Holds a snapshot of the adapter's selection, taken when a bottom-dialog action is picked and
     * before the selection is cleared. shareAllFile and deleteAllFile read it.
     */
    List<RecordingFileBean> selectList;
    private MyShareDialog myShareDialog;
    /**
     * Starts true, so onResume reloads only after onHiddenChanged has reported the fragment as
     * shown. The first load comes from onCreateView.
     */
    boolean isHidden = true;
    private LoadingDialog loadingDialog;
    /**
     * Drives the stop-then-play sequence started by toTranFile. Code 1 is a poll and code 2 is the
     * cutoff.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Opens the player for recordingFileBean, but only once Constant.isRecord has gone
                // false.
                case 1:
                    // Keep polling until recording has stopped
                    if (Constant.isRecord) {
                        // Removing before re-posting keeps at most one poll in the queue at a
                        // time.
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(1, 200);
                        return;
                    }

                    // After the player opens, both the next poll and the pending cutoff are
                    // dropped, so neither fires later.
                    mHandler.removeMessages(1);
                    mHandler.removeMessages(2);
                    Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                    intent.putExtra("recordingFile_bean", recordingFileBean);
                    startActivity(intent);
                    break;
                // Arrives 3000 ms after the stop request and removes the queued poll, which ends
                // the chain without opening the player. For example, a stop at t=0 polls at 200,
                // 400 and so on; if isRecord is still true near 3000, this drops the next poll.
                case 2:
                    mHandler.removeMessages(1);
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_files2_fragment, null);
        ButterKnife.bind(this, v);
        // initView must run first: initData uses loadingDialog, and the load result goes to
        // audioFileAdapter, and both are created in initView.
        initView();
        initData();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While hidden, resuming does not reload; onHiddenChanged reloads when the fragment is
        // shown again.
        if (!isHidden) {
            Log.e(TAG, "onResume: ");
            initData();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged: " + hidden);
        // The visibility is recorded so that onResume knows whether to reload.
        isHidden = hidden;
        if (!isHidden) {
            initData();
        }
    }

    /**
     * Loading is asynchronous. The task reports back to `handler` with code 1, and the loading
     * dialog is dismissed there.
     */
    private void initData() {
        loadingDialog.showLoading(getString(R.string.dialog_loading_file));
        new LocalAudioListTask(handler, 1).execute();
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    loadingDialog.dismiss();
                    // The result replaces the full list. When it is empty, only view visibility
                    // changes and the adapter keeps what it last showed.
                    mRecordingFileList = (List) msg.obj;
                    if (mRecordingFileList.size() > 0) {
                        fileList.setVisibility(View.VISIBLE);
                        noFile.setVisibility(View.GONE);
                        audioFileAdapter.setFileItemList(mRecordingFileList);
                    } else {
                        fileList.setVisibility(View.GONE);
                        noFile.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };


    /**
     * Creates the dialogs and wires the search box, the adapter, item taps and long presses. It
     * runs once per view creation, before any data is loaded.
     */
    private void initView() {
        bottomDialog = new BottomDialog2(getActivity());
        messageShowDialog = new MessageShowDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        myShareDialog = new MyShareDialog(getActivity());
        searchEdit.setOnEditorActionListener(EnterListener);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, "onTextChanged: " + s.toString());
                // The clear icon shows only while there is text.
                searchEdit.setClearIconVisible(s.toString().length() > 0);
                // Every change filters the list, and empty text reloads from disk. recordView is
                // shown for empty text and hidden while a query is active.
                updateListUI(s.toString());
                if (TextUtils.isEmpty(s.toString())) {
                    setListColor(true);
                } else {
                    setListColor(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The adapter gets this fragment both in its constructor and as its click listener.
        audioFileAdapter = new AudioFileAdapter(getActivity(), this);
        audioFileAdapter.setOnAudioClickListener(this);
        fileList.setAdapter(audioFileAdapter);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Outside edit mode, a tap opens the player directly. Otherwise, if recording or
                // speech is active, the user is first asked to stop it.
                if (!audioFileAdapter.isEdit()) {
                    recordingFileBean = audioFileAdapter.getItem(i);
                    closeSoftInput();
                    if (!Constant.isSpeech && !Constant.isRecord) {
                        Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                        intent.putExtra("recordingFile_bean", recordingFileBean);
                        startActivity(intent);
                    } else {
                        toTranFile();
                    }
                } else {
                    // In edit mode, a tap flips the row's checkbox through its view holder. It
                    // records the new state by position in the adapter's static map.
                    AudioFileAdapter.ViewHolder holder = (AudioFileAdapter.ViewHolder) view
                            .getTag();
                    // 改变CheckBox的状态
                    holder.cb_select.toggle();
                    // 将CheckBox的选中状况记录下来
                    AudioFileAdapter.getIsSelected().put(i,
                            holder.cb_select.isChecked());
                    // The select-all state is set only when the selected count equals the full
                    // list size. For example, with 3 files loaded, 3 selected sets it to true and
                    // 2 sets it to false.
                    if (AudioFileAdapter.getSelectSize() == mRecordingFileList.size()) {
                        audioFileAdapter.setAll(true);
                    } else {
                        audioFileAdapter.setAll(false);
                    }
                }
            }
        });
        // A long press outside edit mode opens a rename dialog prefilled with the file's path.
        // Returning true consumes the press, so no tap follows it.
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (!audioFileAdapter.isEdit()) {
                    recordingFileBean = audioFileAdapter.getItem(i);
                    messageShowDialog.showInputDialog(getString(R.string.dialog_rename), recordingFileBean.get_path(), new MessageShowDialog.EditCallBack() {
                        @Override
                        public void doSure(String name) {
                            File file = new File(recordingFileBean.get_path());
                            // The new path is the entered name in the same folder.
                            File newFile = new File(file.getParentFile(), name);
                            Log.e(TAG, "doSure: " + name + "===" + newFile.getPath());
                            // A name already taken or a failed rename changes nothing else.
                            if (newFile.exists() || !file.renameTo(newFile)) {
                                return;
                            }
                            // A transcribed recording's result file is renamed to the new base
                            // name plus ".txt". For example, "a.wav" becomes "a.txt", and "memo"
                            // with no dot becomes "memo.txt".
                            if (recordingFileBean.isTransfer()) {
                                File resultFile = new File(recordingFileBean.get_resultPath());
                                int dotIndex = name.lastIndexOf(".");
                                String resultName = (dotIndex >= 0 ? name.substring(0, dotIndex) : name) + ".txt";
                                File newResultFile = new File(resultFile.getParentFile(), resultName);
                                Log.e(TAG, "doSure: " + resultName + "===" + newResultFile.getPath());
                                resultFile.renameTo(newResultFile);
                            }
                            String address = Constant.LOCAL_OTG_PATH + "/info.txt";
                            String content = FileUtils.readTxtContent(address);
                            // Each info.txt line starts with its file's title and a tab. The first
                            // line for the old title gets the new name in its place.
                            if (content.contains("\n")) {
                                String[] lines = content.split("\n");
                                for (String line : lines) {
                                    Log.i(TAG, "doInBackground: 文件第定位信息地址" + line);
                                    if (line.startsWith(recordingFileBean.get_title() + "\t")) {
                                        Log.i(TAG, "doSure: 修改位置信息");
                                        // The title prefix is swapped for the new name and the tab
                                        // and the rest are kept. For example, "old.wav\t12,34"
                                        // becomes "new.wav\t12,34". String.replace changes every
                                        // identical copy of that line in the content.
                                        String newContent = content.replace(line, name + line.substring(recordingFileBean.get_title().length()));
                                        Log.i(TAG, "doSure:修改后位置信息 "+newContent);
                                        FileUtils.writeText(address, newContent);
                                        break;
                                    }
                                }
                                Log.e(TAG, "doInBackground: " + lines.length);
                            }
                            // Reloads so that the list shows the new name.
                            initData();
                        }

                        @Override
                        public void doCancel() {

                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Asks before stopping. The broadcast action depends on Constant.isSpeech. Polling then starts
     * at 200 ms, with the 3000 ms cutoff queued alongside it.
     */
    private void toTranFile() {
        messageShowDialog.showDialog(getString(R.string.record_to_stop), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                if (Constant.isSpeech) {
                    Intent intent = new Intent("com.caltadex.jwdsvr268.STOP_REC2");
                    getActivity().sendBroadcast(intent);
                } else {
                    Intent intent = new Intent("com.caltadex.jwdsvr268.STOP");
                    getActivity().sendBroadcast(intent);
                }
                mHandler.sendEmptyMessageDelayed(1, 200);
                mHandler.sendEmptyMessageDelayed(2, 3000);
            }

            @Override
            public void doCancel() {

            }
        });
    }

    @OnClick({R.id.cancelSearch, R.id.searchFile, R.id.edit_file, R.id.tv_all, R.id.tv_cancel})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.cancelSearch:
                cancelSearch();
                break;
            case R.id.edit_file:
                // Edit mode is entered only when files are loaded. The bottom dialog's callback
                // then acts on the selection.
                if (mRecordingFileList.size() > 0) {
                    audioFileAdapter.setEdit(true);
                    bottomDialog.showDialog(new BottomDialog2.OnClickListener() {
                        @Override
                        public void onPopItemClick(int position) {
                            // The selection is read before setEdit and selectAll clear it below,
                            // so share and delete work on this snapshot.
                            selectList = audioFileAdapter.getSelectList();
                            if (selectList.size() == 0) {
                                Tool.showToast(getActivity(), getString(R.string.please_select_file));
                                return;
                            }
                            Log.e(TAG, "onPopItemClick: " + selectList.size());
                            audioFileAdapter.setEdit(false);
                            audioFileAdapter.selectAll(false);
                            bottomDialog.dismissDialog();
                            // Position 1 shares; any other position deletes.
                            if (position == 1) {
                                //批量分享
                                shareAllFile();
                            } else {
                                //批量删除：
                                deleteAllFile();
                            }
                        }
                    });
                }
                break;
            case R.id.searchFile:
                // Searching is offered only when there are files.
                if (mRecordingFileList.size() > 0) {
                    setListColor(true);
                    toSearch();
                }
                break;
            case R.id.tv_all:
                // Flips between selecting all and selecting none, depending on the adapter's
                // current all-selected flag.
                if (!audioFileAdapter.isAll()) {
                    audioFileAdapter.setAll(true);
                    audioFileAdapter.selectAll(true);
                } else {
                    audioFileAdapter.setAll(false);
                    audioFileAdapter.selectAll(false);
                }
                break;
            case R.id.tv_cancel:
                // Leaves edit mode, clears the selection and hides the bottom dialog.
                audioFileAdapter.setEdit(false);
                audioFileAdapter.selectAll(false);
                bottomDialog.dismissDialog();
                break;
        }
    }

    private void shareAllFile() {
        if (selectList != null) {
            ArrayList<Uri> fileUris = new ArrayList<Uri>();
            for (RecordingFileBean fileBean : selectList
                    ) {
                Uri data = FileProvider.getUriForFile(getActivity(), "com.caltadex.jwdsvr268.fileprovider", new File(fileBean.get_path()));
                Log.e(TAG, "shareAllFile: " + data);
                fileUris.add(data);
            }
            Log.e(TAG, "onClick: " + "分享了" + fileUris.size()
                    + "文件");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivity(Intent.createChooser(shareIntent, getString(R.string.tv_share)));
            } catch (Exception e) {
                e.getLocalizedMessage();
                Log.e(TAG, "shareAllFile: 分享异常" + e.getLocalizedMessage());
                Toast.makeText(getActivity(), "分享异常", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * After confirmation, deletes each selected audio file and any transcription result. If every
     * loaded file was selected, the whole info.txt is removed; otherwise each file's line is
     * removed from it. The content is read once and updated in place, so each removal builds on
     * the earlier ones. For example, deleting 2 of 5 files removes two lines and writes the file
     * twice.
     */
    private void deleteAllFile() {
        if (selectList != null && selectList.size() > 0) {
            messageShowDialog.showDialog(getString(R.string.delete_select_file), getString(R.string.tv_tips), new MessageShowDialog.ClickCallBack() {
                @Override
                public void doSure() {
                    String address = Constant.LOCAL_OTG_PATH + "/info.txt";
                    String content = FileUtils.readTxtContent(address);
                    for (RecordingFileBean fileBean : selectList
                            ) {
                        FileUtils.deleteFile(fileBean.get_path());
                        if (fileBean.isTransfer()) {
                            File resultFile = new File(fileBean.get_resultPath());
                            if (resultFile.exists()) {
                                resultFile.delete();
                            }
                        }
                        // The size check compares the selection with the full loaded list,
                        // whatever the search view currently shows.
                        if (selectList.size() == mRecordingFileList.size()) {
                            if (new File(address).exists()) {
                                new File(address).delete();
                            }
                        } else {
                            if (content.contains("\n")) {
                                String[] lines = content.split("\n");
                                for (String line : lines) {
                                    Log.i(TAG, "deleteAllFile: 文件第定位信息地址" + line);
                                    if (line.startsWith(fileBean.get_title() + "\t")) {
                                        Log.i(TAG, "deleteAllFile: 删除位置信息");
                                        // The line is removed together with its trailing newline,
                                        // so no blank line is left behind.
                                        content = content.replace(line + "\n", "");
                                        FileUtils.writeText(address, content);
                                        break;
                                    }

                                }
                            }
                        }

                    }
                    Toast.makeText(getActivity(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    // Reloads so that the deleted entries disappear.
                    initData();
                }

                @Override
                public void doCancel() {

                }
            });

        }
    }

    /**
     * true swaps the header to edit controls: cancel and select-all are shown, edit and search are
     * hidden, and the label is reset to "all". false restores the normal header.
     */
    @Override
    public void updateTop(boolean isChange) {
        Log.e(TAG, "updateTop:===== " + isChange);
        if (isChange) {
            editFile.setVisibility(View.GONE);
            tvCancel.setVisibility(View.VISIBLE);
            tvAll.setVisibility(View.VISIBLE);
            tvAll.setText(getString(R.string.tv_all));
            searchFile.setVisibility(View.GONE);
        } else {
            editFile.setVisibility(View.VISIBLE);
            tvCancel.setVisibility(View.GONE);
            tvAll.setVisibility(View.GONE);
            searchFile.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label reads "none" when everything is selected and "all" otherwise.
     */
    @Override
    public void selectAll(boolean isAll) {
        if (isAll) {
            tvAll.setText(R.string.tv_none);
        } else {
            tvAll.setText(getString(R.string.tv_all));
        }
    }

    @Override
    public void onDeleteClick(int position) {
        recordingFileBean = audioFileAdapter.getItem(position);
        showDeleteFile(recordingFileBean.get_title());
    }

    /**
     * A null item or a missing file triggers a reload instead of sharing, so the list catches up
     * with the disk.
     */
    @Override
    public void onShareClick(int position) {
        recordingFileBean = audioFileAdapter.getItem(position);
        if (recordingFileBean != null) {
            File file = new File(recordingFileBean.get_path());
            if (!file.exists()) {
                initData();
                return;
            }
            Tool.shareAudioFile(getActivity(), file);
        } else {
            initData();
        }
    }

    /**
     * Acts only if the audio file still exists. It deletes the file and any result file, removes
     * the file's info.txt line and reloads. The success toast appears only when the audio delete
     * returned true.
     */
    private void showDeleteFile(String fileName) {
        messageShowDialog.showDialog(String.format(getString(R.string.dialog_delete_info), fileName), new MessageShowDialog.ClickCallBack() {
            @Override
            public void doSure() {
                File file = new File(recordingFileBean.get_path());
                if (file.exists()) {
                    boolean isDelete = file.delete();
                    if (recordingFileBean.isTransfer()) {
                        File resultFile = new File(recordingFileBean.get_resultPath());
                        if (resultFile.exists()) {
                            resultFile.delete();
                        }
                    }
                    String address = Constant.LOCAL_OTG_PATH + "/info.txt";
                    String content = FileUtils.readTxtContent(address);
                    if (content.contains("\n")) {
                        String[] lines = content.split("\n");
                        for (String line : lines) {
                            Log.i(TAG, "doInBackground: 文件第定位信息地址" + line);
                            if (line.startsWith(recordingFileBean.get_title() + "\t")) {
                                Log.i(TAG, "doSure: 删除位置信息");
                                FileUtils.writeText(address, content.replace(line + "\n", ""));
                                break;
                            }

                        }
                        Log.e(TAG, "doInBackground: " + lines.length);
                    }
                    if (isDelete) {
                        Tool.showToast(getActivity(), getString(R.string.delete_success));
                    }
                    initData();
                }
            }

            @Override
            public void doCancel() {

            }
        });
    }

    /**
     * Guards toSearch and cancelSearch, so each one acts only when the mode actually changes.
     */
    boolean isSearch = false;

    /**
     * Swaps the title bar for the search bar and focuses the box. Clearing the text fires the
     * watcher with empty text, which reloads and shows recordView.
     */
    private void toSearch() {
        if (!isSearch) {
            isSearch = true;
            titleLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            searchEdit.requestFocus();
            // The keyboard is toggled 200 ms later on a Timer thread, after the focus request
            // above. The task ends its Timer, so the thread ends with it.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The timer is cancelled first, so its single thread ends after this one run.
                    timer.cancel();
                    InputMethodManager inputManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }, 200);
        }
    }

    /**
     * Clearing the text fires the watcher, which reloads and shows recordView. setListColor(false)
     * then hides it again, and finally the keyboard closes.
     */
    private void cancelSearch() {
        if (isSearch) {
            isSearch = false;
            titleLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            searchEdit.setText("");
            setListColor(false);
            closeSoftInput();
        }
    }

    /**
     * Only shows or hides recordView.
     */
    private void setListColor(boolean look) {
        if (look) {
            recordView.setVisibility(View.VISIBLE);
        } else {
            recordView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard using the decor view's window token, so it works whichever view has
     * focus.
     */
    public void closeSoftInput() {
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The search key only hides the keyboard. Returning false lets the default handling go on.
     */
    private TextView.OnEditorActionListener EnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Log.i("---", "回车键操作执行");
                closeSoftInput();
            }
            return false;
        }
    };

    /**
     * Empty text reloads from disk asynchronously. Otherwise a title matches if it contains the
     * query directly, or if its PinyinUtils.getFirstSpell result contains it as-is, lowercased or
     * uppercased, or if its getPingYin result contains it. For example, if getFirstSpell gives
     * "AB", a query of "ab" matches through the lowercased form.
     */
    private void updateListUI(String content) {
        List<RecordingFileBean> list = new ArrayList<>();
        if (TextUtils.isEmpty(content)) {
            new LocalAudioListTask(handler, 1).execute();
        } else {
            for (RecordingFileBean fileBean : mRecordingFileList
                    ) {
                String name = fileBean.get_title();
                if (name.contains(content)) {
                    list.add(fileBean);
                } else if (PinyinUtils.getFirstSpell(name).contains(content)) {
                    list.add(fileBean);
                } else if (PinyinUtils.getFirstSpell(name).toLowerCase().contains(content)) {
                    list.add(fileBean);
                } else if (PinyinUtils.getFirstSpell(name).toUpperCase().contains(content)) {
                    list.add(fileBean);
                } else if (PinyinUtils.getPingYin(name).contains(content)) {
                    list.add(fileBean);
                }
            }

            Log.e(TAG, "updateListUI: " + "刷新界面");
            // Only the adapter gets the filtered list; mRecordingFileList keeps the full set for
            // the next keystroke.
            if (list.size() > 0) {
                fileList.setVisibility(View.VISIBLE);
                noFile.setVisibility(View.GONE);
                audioFileAdapter.setFileItemList(list);
            } else {
                fileList.setVisibility(View.GONE);
                noFile.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Leaving the screen ends search and edit mode, so the fragment comes back in its normal
     * state.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelSearch();
        if (audioFileAdapter.isEdit()) {
            audioFileAdapter.setEdit(false);
            audioFileAdapter.selectAll(false);
            bottomDialog.dismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Dropping the pending poll and cutoff keeps a delayed poll from starting PlayRecordActivity
     * after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
    }
}
