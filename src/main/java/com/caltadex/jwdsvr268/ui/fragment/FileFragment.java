/*
 * Shows three swipeable file lists in a tab strip and pager: recorder audio folders, local text
 * files and transcribed text files. A search bar filters the list on the current page. Loading
 * goes through showPageChange. It resets the search bar, installs a fresh adapter for the page in
 * viewItem, then either posts a built message or starts AudioDirListTask or TxtListTask. Results
 * come back on mHandler as codes 10 to 13, which store the list, dismiss the loading dialog and
 * switch between the list and its empty text. A broadcast receiver posts codes 1 and 2 to look for
 * recorder storage again when a device is attached or removed, and adapter callbacks drive
 * sharing, deleting and renaming.
 */
package com.caltadex.jwdsvr268.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltadex.jwdsvr268.MyApplication;
import com.caltadex.jwdsvr268.R;
import com.caltadex.jwdsvr268.adapter.DirFileAdapter;
import com.caltadex.jwdsvr268.adapter.FilePagerAdapter;
import com.caltadex.jwdsvr268.adapter.TxtFileAdapter;
import com.caltadex.jwdsvr268.bean.DirRecordFileBean;
import com.caltadex.jwdsvr268.bean.TxtFileBean;
import com.caltadex.jwdsvr268.impl.UpdateTopListener;
import com.caltadex.jwdsvr268.tool.AudioDirListTask;
import com.caltadex.jwdsvr268.tool.Constant;
import com.caltadex.jwdsvr268.tool.FileUtils;
import com.caltadex.jwdsvr268.tool.PinyinUtils;
import com.caltadex.jwdsvr268.tool.Tool;
import com.caltadex.jwdsvr268.tool.TxtListTask;
import com.caltadex.jwdsvr268.ui.PlayRecordActivity;
import com.caltadex.jwdsvr268.ui.PreviewTxtActivity;
import com.caltadex.jwdsvr268.view.BottomDialog;
import com.caltadex.jwdsvr268.view.ClearEditText;
import com.caltadex.jwdsvr268.view.LoadingDialog;
import com.caltadex.jwdsvr268.view.MessageShowDialog;
import com.caltadex.jwdsvr268.view.OTGReadFailDialog;
import com.library.tabstrip.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the share and delete callbacks of both adapters, one touch listener used by all three
 * lists, and UpdateTopListener, through which DirFileAdapter shows or hides the parent-folder row.
 */
public class FileFragment extends Fragment implements DirFileAdapter.OnFileItemClickListener,
        TxtFileAdapter.OnTxtClickListener, View.OnTouchListener, UpdateTopListener {
    final String TAG = "FileFragment";
    @BindView(R.id.searchEdit)
    ClearEditText searchEdit;
    @BindView(R.id.cancelSearch)
    TextView cancelSearch;
    @BindView(R.id.searchLayout)
    LinearLayout searchLayout;
    @BindView(R.id.file_viewpager)
    ViewPager fileViewpager;
    @BindView(R.id.pager_tab)
    PagerSlidingTabStrip pagerTab;
    @BindView(R.id.searchFile)
    ImageView searchFile;
    @BindView(R.id.titleLayout)
    RelativeLayout titleLayout;

    /**
     * Page 0 views: recordView is the inflated page, recordView2 is an overlay switched by
     * setListColor, and fileRoot is the row that moves dirPath up one level.
     */
    private View recordView, recordView2;
    private ListView recordListView;
    private TextView recordNoFile, fileRoot;
    private FrameLayout recordFileLayout;
    /**
     * Replaced on every page 0 load in showPageChange, so item lookups always read the adapter
     * filled by the latest load.
     */
    private DirFileAdapter mFileAdapter;

    /**
     * Page 1 views, with the same roles as the page 0 fields above.
     */
    private View localView, localView2;
    private ListView localListView;
    private TextView localNoFile;
    private FrameLayout localFileLayout;

    /**
     * Page 2 views. Pages 1 and 2 share one text adapter field, which holds whichever instance
     * showPageChange made for the text page loaded last.
     */
    private View txtView, txtView2;
    private ListView txtListView;
    private TextView txtNoFile;
    private FrameLayout txtFileLayout;
    private TxtFileAdapter mTxtFileAdapter;

    private FilePagerAdapter mPagerAdapter;
    /**
     * Tab titles in page order; they must stay in the same order as the views added in
     * initNavigation.
     */
    private String[] titles;

    private LoadingDialog loadingDialog;
    private MessageShowDialog messageShowDialog;
    private BottomDialog bottomDialog;
    private OTGReadFailDialog mOTGReadFailDialog;
    /**
     * isSearch tells whether the search bar replaces the title bar. isUsbConn is set by message 10
     * and cleared by message 11, and it decides whether searching is allowed on page 0.
     */
    private boolean isSearch = false, isUsbConn = false;
    private MyReceiver mReceiver;
    /**
     * The item last picked for sharing or deleting; the delete dialog reads these when the user
     * confirms, so they must be set before showDeleteFile runs.
     */
    private DirRecordFileBean recordFileBean;
    private TxtFileBean txtFileBean;

    private boolean isHidden;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_files_fragment, null);
        // Fills the @BindView fields from root; this must come first because initView uses
        // searchEdit, pagerTab and fileViewpager.
        ButterKnife.bind(this, root);

        // initView must run before showPageChange, which uses the loading dialog, adapters and
        // list views created there.
        initView();
        // Registers the attach/remove receiver on the activity; onDestroy unregisters it.
        initReceiver();

        showPageChange();
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);  // 不能少: 父类要处理必要的事情
        Log.e(TAG, "onHiddenChanged: " + hidden);
        //  处理自己的需求...
        if (!hidden) {
            // Emptying the cached audio list lets showPageChange take its USB shortcut again when
            // dirPath is the USB root, so the VOICE folder is checked again instead of old results
            // being reused.
            mRecordingFileList.clear();
            showPageChange();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        //  不能少: 父类要处理必要的事情
        //  处理自己的需求...
        //显示一遍
        mRecordingFileList.clear();
        // onCreateView has already called showPageChange, so the first display runs a load twice;
        // each call makes a new adapter and starts a new task.
        showPageChange();
    }

    /**
     * Inflates the three page views, wires their click, long-click and touch listeners, sets up
     * search, creates the dialogs and first adapters, then builds the pager.
     */
    private void initView() {
        Log.e(TAG, "initView:OTG路径 " + dirPath);
        recordView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_record_files, null);
        fileRoot = recordView.findViewById(R.id.tv_root);
        lineView = recordView.findViewById(R.id.line_view);
        recordListView = recordView.findViewById(R.id.fileList);
        recordNoFile = recordView.findViewById(R.id.noFile);
        recordFileLayout = recordView.findViewById(R.id.recordfileLayout);
        recordView2 = recordView.findViewById(R.id.recordView);
        // Moves dirPath up one level. If that parent is named VOICE it goes up once more, so
        // "/storage/X/VOICE/sub" becomes "/storage/X". If the parent is named "storage" or "0" it
        // is kept, as with "/storage/emulated/0/a", which gives "/storage/emulated/0". Any other
        // parent resets to "/storage", so "/storage/X/VOICE" becomes "/storage".
        fileRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFileAdapter != null) {
                    // "/storage" is the top level: a click there does nothing.
                    if (!dirPath.equals("/storage")) {
                        dirPath = new File(dirPath).getParent();
                        Log.e(TAG, "根目录====1====" + dirPath);
                        Tool.write_log("根目录====1====" + dirPath);
                        if (new File(dirPath).getName().equals("VOICE")) {
                            dirPath = new File(dirPath).getParent();
                            Log.e(TAG, "根目录====2====" + dirPath);
                            Tool.write_log("根目录====2====" + dirPath);
                        } else if (new File(dirPath).getName().equals("storage") || new File(dirPath).getName().equals("0")) {
                            //上级目录为storage或0时保持不变
                        } else {
                            dirPath = "/storage";
                        }
                        Log.e(TAG, "onClick: 根目录========" + dirPath);
                        showPageChange();
                    }
                }
            }
        });
        localView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_local_files, null);
        localListView = localView.findViewById(R.id.fileList);
        localNoFile = localView.findViewById(R.id.noFile);
        localFileLayout = localView.findViewById(R.id.localfileLayout);
        localView2 = localView.findViewById(R.id.localView);

        txtView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_txt_files, null);
        txtListView = txtView.findViewById(R.id.fileList);
        txtNoFile = txtView.findViewById(R.id.noFile);
        txtFileLayout = txtView.findViewById(R.id.txtfileLayout);
        txtView2 = txtView.findViewById(R.id.txtView);


        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Folder rows go one level down by replacing dirPath and reloading. File rows are
                // passed to PlayRecordActivity under the extra "recordingFile_bean".
                DirRecordFileBean mRecordingFile = mFileAdapter.getItem(i);
                if (mRecordingFile.isDir()) {
                    //设置新的路径进入下一级
                    dirPath = mRecordingFile.get_path();
                    showPageChange();
                } else {
                    //播放录音文件
                    closeSoftInput();
                    Intent intent = new Intent(getActivity(), PlayRecordActivity.class);
                    intent.putExtra("recordingFile_bean", mRecordingFile);
                    startActivity(intent);
                }
            }
        });
        //录音文件列表滑动监听事件
        recordListView.setOnTouchListener(this);

        //点击本地列表，跳转至预览
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                closeSoftInput();
                // While page 1 is showing, the shared text adapter is the one showPageChange
                // attached to this list, so position i matches the row tapped.
                TxtFileBean txtBean = mTxtFileAdapter.getItem(i);
                Intent intent = new Intent(getActivity(), PreviewTxtActivity.class);
                intent.putExtra("txtFile_bean", txtBean);
                startActivity(intent);
            }
        });

        //本地文件列表滑动监听事件
        localListView.setOnTouchListener(this);
        // A long press opens a rename dialog filled in with the file's full path. The text entered
        // becomes the new name inside the same parent folder.
        localListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                final TxtFileBean txtBean = mTxtFileAdapter.getItem(i);
                //重命名对话框
                messageShowDialog.showInputDialog(getString(R.string.dialog_rename), txtBean.get_path(), new MessageShowDialog.EditCallBack() {
                    @Override
                    public void doSure(String inputMsg) {
                        //修改文件名字，同名文件已在时不改
                        File newFile = new File(new File(txtBean.get_path()).getParentFile(), inputMsg);
                        // If a file with the new name already exists nothing is renamed, but the
                        // list is still reloaded.
                        if (!newFile.exists()) {
                            new File(txtBean.get_path()).renameTo(newFile);
                        }
                        showPageChange();
                    }

                    @Override
                    public void doCancel() {

                    }
                });
                // Returning true uses up the long press, so the item click listener does not also
                // open the preview.
                return true;
            }
        });

        txtListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                closeSoftInput();
                TxtFileBean txtBean = mTxtFileAdapter.getItem(i);
                Intent intent = new Intent(getActivity(), PreviewTxtActivity.class);
                intent.putExtra("txtFile_bean", txtBean);
                startActivity(intent);
            }
        });
        //转写文本列表滑动监听事件
        txtListView.setOnTouchListener(this);


        // The editor action only hides the keyboard; filtering happens in the text watcher below
        // on every change.
        searchEdit.setOnEditorActionListener(EnterListener);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Log.e(TAG, "onTextChanged: " + charSequence.toString());
                searchEdit.setClearIconVisible(charSequence.toString().length() > 0);
                //过滤列表
                updateListUI(charSequence.toString(), viewItem);
                //处理颜色
                if (TextUtils.isEmpty(charSequence.toString())) {
                    setListColor(true);
                } else {
                    setListColor(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Dialogs used by showPageChange, the rename and delete flows, the USB read-failure path
        // and onPause/onStop.
        loadingDialog = new LoadingDialog(getActivity());
        messageShowDialog = new MessageShowDialog(getActivity());
        bottomDialog = new BottomDialog(getActivity());
        mOTGReadFailDialog = new OTGReadFailDialog(getActivity());
        // First adapters. Both text lists share this one instance until showPageChange makes a new
        // one for the first text page loaded.
        mFileAdapter = new DirFileAdapter(getActivity(), this);
        recordListView.setAdapter(mFileAdapter);
        mFileAdapter.setOnFileItemClickListener(this);
        mTxtFileAdapter = new TxtFileAdapter(getActivity());
        txtListView.setAdapter(mTxtFileAdapter);
        localListView.setAdapter(mTxtFileAdapter);
        mTxtFileAdapter.setOnTxtMenuClickListener(this);

        initNavigation();
    }

    private void initNavigation() {
        // Titles and views are added in the same order, so pager positions 0, 1 and 2 match the
        // viewItem values used by showPageChange and updateListUI.
        titles = new String[]{getActivity().getResources().getString(R.string.voicePen_files),
                getActivity().getResources().getString(R.string.local_files),
                getActivity().getResources().getString(R.string.tran_txtFiles)
        };
        final ArrayList<View> list = new ArrayList<>();
        list.add(recordView);
        list.add(localView);
        list.add(txtView);
        mPagerAdapter = new FilePagerAdapter(list, titles);
        fileViewpager.setAdapter(mPagerAdapter);
        setTabsValue();
    }

    /**
     * 对PagerSlidingTabStrip的各项属性进行赋值。
     */
    private void setTabsValue() {
        // 获取屏幕的详细参数
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 设置Tab Indicator的高度
        pagerTab.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));
        // 设置Tab标题文字的大小
        pagerTab.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        // 设置Tab Indicator的颜色
        pagerTab.setIndicatorColor(getActivity().getResources().getColor(R.color.white));
        // 设置选中Tab文字的颜色
        pagerTab.setSelectedTextColor(getActivity().getResources().getColor(R.color.white));
        // 设置Tab的下划线颜色
        pagerTab.setUnderlineColor(Color.TRANSPARENT);
        // 设置Tab文字颜色
        pagerTab.setTextColor(getActivity().getResources().getColor(R.color.edit_bg));
        // 设置Tab的背景
        pagerTab.setTabBackground(0);
        // 设置Tab自动填满屏幕
        pagerTab.setShouldExpand(true);
        // 设置Tab的分割线
        pagerTab.setDividerColor(getActivity().getResources().getColor(R.color.main_bg_color2));
        pagerTab.setIndicatorinFollower(true);
        // 设置Tab联动
        pagerTab.setViewPager(fileViewpager);

        // Each selected page sets viewItem to its position and reloads, which also closes any open
        // search because showPageChange resets the search bar. Positions outside 0 to 2 change
        // nothing.
        pagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        viewItem = 0;
                        showPageChange();
                        break;
                    case 1:
                        viewItem = 1;
                        showPageChange();
                        break;
                    case 2:
                        viewItem = 2;
                        showPageChange();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Divider under the parent-folder row; it is always shown or hidden together with fileRoot.
     */
    private View lineView;

    /***目录布局设置显示与否***/
    @Override
    public void updateTop(boolean flag) {
        // Called back through UpdateTopListener by the adapter, which was given this fragment when
        // it was built.
        Log.e(TAG, "updateTop: " + flag);
        if (flag) {
            fileRoot.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        } else {
            lineView.setVisibility(View.GONE);
            fileRoot.setVisibility(View.GONE);
        }
    }

    /**
     * Current page: 0 audio, 1 local text, 2 transcribed text. It starts at 0 to match the pager's
     * first page and is changed by onPageSelected and by message 1.
     */
    private int viewItem = 0;

    /**
     * 根据输入值刷新列表内容
     *
     * @param keyword 关键字
     */
    private void updateListUI(String keyword, int viewItem) {
        if (viewItem == 0) {
            List<DirRecordFileBean> beanList = new ArrayList<>();
            String title;
            if (TextUtils.isEmpty(keyword)) {
                new AudioDirListTask(mHandler, dirPath, 10).execute();
            } else {
                for (DirRecordFileBean bean : mRecordingFileList) {
                    title = bean.get_title();
                    // Root folder entries never appear in search results on the audio page.
                    if (!bean.isRootDir() && (title.contains(keyword)
                            || PinyinUtils.getFirstSpell(title).contains(keyword)
                            || PinyinUtils.getFirstSpell(title).toLowerCase().contains(keyword)
                            || PinyinUtils.getFirstSpell(title).toUpperCase().contains(keyword)
                            || PinyinUtils.getPingYin(title).contains(keyword))) {
                        beanList.add(bean);
                    }
                }
                Log.e(TAG, "updateListUI: 刷新界面");
                if (beanList.size() > 0) {
                    recordListView.setVisibility(View.VISIBLE);
                    recordNoFile.setVisibility(View.GONE);
                    // Only the adapter gets the filtered list; mRecordingFileList keeps the full
                    // set, so each keystroke filters from the whole list again.
                    mFileAdapter.setFileItemList(beanList);
                } else {
                    recordListView.setVisibility(View.GONE);
                    recordNoFile.setText(R.string.no_voicePen_file);
                    recordNoFile.setVisibility(View.VISIBLE);
                }
            }
        } else {
            List<TxtFileBean> beanList = new ArrayList<>();
            String title;
            if (TextUtils.isEmpty(keyword)) {
                if (viewItem == 1) {
                    new TxtListTask(mHandler, Constant.mLocalPath, 12).execute();
                } else {
                    new TxtListTask(mHandler, Constant.mResultPath, 13).execute();
                }
            } else {
                // Holds the list from the last code 12 or 13. Because each page change reloads, it
                // belongs to the text page now shown.
                List<TxtFileBean> result = this.mTxtFileList;
                if (result.size() > 0) {
                    for (TxtFileBean bean : result) {
                        title = bean.get_title();
                        if (title.contains(keyword)
                                || PinyinUtils.getFirstSpell(title).contains(keyword)
                                || PinyinUtils.getFirstSpell(title).toLowerCase().contains(keyword)
                                || PinyinUtils.getFirstSpell(title).toUpperCase().contains(keyword)
                                || PinyinUtils.getPingYin(title).contains(keyword)) {
                            beanList.add(bean);
                        }
                    }
                }

                if (viewItem == 1) {
                    if (beanList.size() > 0) {
                        localListView.setVisibility(View.VISIBLE);
                        localNoFile.setVisibility(View.GONE);
                        mTxtFileAdapter.setFileItemList(beanList);
                    } else {
                        localListView.setVisibility(View.GONE);
                        localNoFile.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (beanList.size() > 0) {
                        txtListView.setVisibility(View.VISIBLE);
                        txtNoFile.setVisibility(View.GONE);
                        mTxtFileAdapter.setFileItemList(beanList);
                    } else {
                        txtListView.setVisibility(View.GONE);
                        txtNoFile.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Leaves search mode, hides the overlays, shows the loading dialog and starts the load for
     * viewItem with a fresh adapter. The loading dialog is dismissed only by disLoading in handler
     * codes 10 to 13, or on page 0 by the remove broadcast.
     */
    private void showPageChange() {
        isSearch = false;
        titleLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        setListColor(false);
        switch (viewItem) {
            case 0:
                loadingDialog.showLoading(getString(R.string.dialog_loading_file));
                mFileAdapter = new DirFileAdapter(getActivity(), this);
                recordListView.setAdapter(mFileAdapter);
                mFileAdapter.setOnFileItemClickListener(this);
                // USB shortcut: when dirPath is the USB root and nothing is cached, the folder is
                // not scanned. If VOICE exists there, a single folder entry for the USB root,
                // marked as a USB folder and titled with the root's last path part, is sent as
                // code 10. Otherwise an empty list is sent as code 11.
                if (dirPath.equals(Constant.LOCAL_OTG_PATH) && mRecordingFileList.size() == 0) {
                    //检查OTG中是否存在录音笔文件
                    File otgFile = new File(dirPath + "/VOICE");
                    List<DirRecordFileBean> list = new ArrayList<>();
                    DirRecordFileBean bean = new DirRecordFileBean(false);
                    Message msg = new Message();
                    if (otgFile.exists()) {
                        //这里说明有录音笔文件存在 且为连接OTG状态
                        bean.setDir(true);
                        bean.setUsbDir(true);
                        bean.set_path(otgFile.getParent());
                        bean.set_title(new File(otgFile.getParent()).getName());
                        list.add(bean);
                        msg.what = 10;
                    } else {
                        //这里是没有录音笔但为连接OTG状态
                        msg.what = 11;
                    }
                    msg.obj = list;
                    // The message is queued, so the handler runs after this method returns, once
                    // the loading dialog is already showing.
                    mHandler.sendMessage(msg);
                } else {
                    // Any other folder is listed by AudioDirListTask, which replies with code 10.
                    new AudioDirListTask(mHandler, dirPath, 10).execute();
                }
                break;
            case 1:
                loadingDialog.showLoading(getString(R.string.dialog_loading_file));
                mTxtFileAdapter = new TxtFileAdapter(getActivity());
                localListView.setAdapter(mTxtFileAdapter);
                mTxtFileAdapter.setOnTxtMenuClickListener(this);
                new TxtListTask(mHandler, Constant.mLocalPath, 12).execute();
                break;
            case 2:
                loadingDialog.showLoading(getString(R.string.dialog_loading_file));
                mTxtFileAdapter = new TxtFileAdapter(getActivity());
                txtListView.setAdapter(mTxtFileAdapter);
                mTxtFileAdapter.setOnTxtMenuClickListener(this);
                new TxtListTask(mHandler, Constant.mResultPath, 13).execute();
                break;
        }
    }


    /**
     * 初始化广播
     **/
    private void initReceiver() {
        mReceiver = new MyReceiver();
        // Listens for the app's refresh and remove actions, which MyReceiver turns into handler
        // messages 1 and 2.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.caltadex.jwdsvr268.REFRESH_FILE_LIST");
        filter.addAction("com.caltadex.jwdsvr268.REMOVE_FILE_LIST");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @OnClick({R.id.cancelSearch, R.id.searchFile})
    public void OnClick(View view) {
        switch (view.getId()) {
            case R.id.searchFile:
                // Search opens on the text pages at any time, but on page 0 only after a code 10
                // load has set isUsbConn.
                if (viewItem != 0 || isUsbConn) {
                    setListColor(true);
                    toSearch();
                }
                break;
            case R.id.cancelSearch:
                cancelSearch();
                break;
        }
    }

    /**
     * 切换到列表背景颜色
     *
     * @param showOrdismiss 显示或者隐藏
     */
    private void setListColor(boolean showOrdismiss) {
        // Switches all three overlays together, whatever page is showing.
        if (showOrdismiss) {
            recordView2.setVisibility(View.VISIBLE);
            localView2.setVisibility(View.VISIBLE);
            txtView2.setVisibility(View.VISIBLE);
        } else {
            recordView2.setVisibility(View.GONE);
            localView2.setVisibility(View.GONE);
            txtView2.setVisibility(View.GONE);
        }
    }

    /**
     * 切换到搜索界面
     */
    private void toSearch() {
        // The isSearch guard makes repeated taps do nothing while search is already open.
        if (!isSearch) {
            isSearch = true;
            titleLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.VISIBLE);
            searchEdit.setText("");
            searchEdit.setFocusable(true);
            searchEdit.setFocusableInTouchMode(true);
            searchEdit.requestFocus();
            //弹出软键盘
            final Timer timer = new Timer();
            // The keyboard toggle runs 200 ms later on the Timer's own thread; cancelling the
            // timer inside run ends that thread after this single task.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 200);
        }
    }

    private void cancelSearch() {
        // Undoes toSearch: restores the title bar, empties the keyword, hides the overlays and
        // closes the keyboard; it does nothing when search is not open.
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
     * 关闭输入法
     */
    public void closeSoftInput() {
        // Uses the decor view's window token, so the keyboard hides whichever view has focus; it
        // is called before each preview or playback screen opens.
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().
                getDecorView().getWindowToken(), 0);
    }

    private TextView.OnEditorActionListener EnterListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                Log.i("---", "回车键操作执行");
                closeSoftInput();
            }
            // Returning false lets the editor's default handling of the action go on after the
            // keyboard is hidden.
            return false;
        }
    };
    /**
     * Last full lists from the handler, which search filters. The audio list is emptied on resume
     * and on becoming visible so the USB shortcut can run again.
     */
    private List<DirRecordFileBean> mRecordingFileList = new ArrayList<>();
    private List<TxtFileBean> mTxtFileList = new ArrayList<>();

    /**
     * Bound to the looper of the thread that builds the fragment. It receives codes 1 and 2 from
     * the receiver, 10 and 11 from the USB shortcut and audio task, and 12 and 13 from the text
     * tasks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Checks for recorder storage in a fixed order: "/storage", then
                    // "/data/system/scsi", then the USB root. The first match sets dirPath,
                    // switches viewItem to 0 and reloads. If none matches and no USB device is
                    // connected, nothing changes.
                    if (FileUtils.isRecordStorageExists("/storage")) {
                        //走这里表示有录音笔1
                        Log.e(TAG, "handleMessage: 检查到录音笔");
                        dirPath = "/storage";
                        viewItem = 0;
                        showPageChange();
                    } else if (FileUtils.isRecordStorageExists("/data/system/scsi")) {
                        //走这里表示有录音笔2
                        dirPath = "/data/system/scsi";
                        viewItem = 0;
                        showPageChange();
                    } else if (Constant.isOTGConnected) {
                        // With USB connected but no VOICE folder, dirPath is still set to the USB
                        // root and the read-failure dialog is shown with the device brand. The
                        // reload then takes the shortcut and sends code 11 if the cached list is
                        // empty.
                        if (new File(Constant.LOCAL_OTG_PATH + "/VOICE").exists()) {
                            //走这里表示有录音笔3
                            dirPath = Constant.LOCAL_OTG_PATH;
                        } else {
                            //判断是小米还是魅族
                            if (Tool.getMobileBrand().equals("Xiaomi")) {
                                //这里说没有文件夹
                                dirPath = Constant.LOCAL_OTG_PATH;
                                showOTGReadFailDialog(Tool.getMobileBrand());
                            } else if (Tool.getMobileBrand().equals("Meizu")) {
                                //这里说没有文件夹
                                dirPath = Constant.LOCAL_OTG_PATH;
                                showOTGReadFailDialog(Tool.getMobileBrand());
                            } else {
                                //这里其他
                                dirPath = Constant.LOCAL_OTG_PATH;
                                showOTGReadFailDialog(Tool.getMobileBrand());
                            }
                        }
                        showPageChange();
                    }
                    break;
                case 2:
                    // After removal the audio path returns to "/storage" and the current page
                    // reloads; viewItem is left as it is.
                    dirPath = "/storage";
                    showPageChange();
                    break;
                case 3:
                    break;
                case 10:
                    // A code 10 result turns on search for page 0. When the first entry is a USB
                    // folder the parent row is hidden, because the USB root is shown as the top.
                    isUsbConn = true;
                    mRecordingFileList = (List<DirRecordFileBean>) msg.obj;
                    disLoading();
                    if (mRecordingFileList.size() > 0) {
                        if (mRecordingFileList.get(0).isUsbDir()) {
                            fileRoot.setVisibility(View.GONE);
                            lineView.setVisibility(View.GONE);
                        } else {
                            fileRoot.setVisibility(View.VISIBLE);
                            lineView.setVisibility(View.VISIBLE);
                        }
                        recordNoFile.setVisibility(View.GONE);
                        recordListView.setVisibility(View.VISIBLE);
                        mFileAdapter.setFileItemList(mRecordingFileList);
                    } else {
                        //这里是OTG状态但录音笔文件夹为空的
                        fileRoot.setVisibility(View.VISIBLE);
                        recordListView.setVisibility(View.GONE);
                        recordNoFile.setText(R.string.no_voicePen_file);
                        recordNoFile.setVisibility(View.VISIBLE);
                    }
                    break;
                case 11:
                    // No recorder on USB: search on page 0 is turned off and the empty text says
                    // no device is connected.
                    isUsbConn = false;
                    disLoading();
                    fileRoot.setVisibility(View.GONE);
                    lineView.setVisibility(View.GONE);
                    recordListView.setVisibility(View.GONE);
                    recordNoFile.setText(R.string.no_conn_otg);
                    recordNoFile.setVisibility(View.VISIBLE);
                    break;
                case 12:
                    disLoading();
                    // Code 12 (local texts) and code 13 (transcribed texts) are handled the same
                    // way except for the views they switch.
                    mTxtFileList = (List<TxtFileBean>) msg.obj;
                    if (mTxtFileList.size() > 0) {
                        localNoFile.setVisibility(View.GONE);
                        localListView.setVisibility(View.VISIBLE);
                        mTxtFileAdapter.setFileItemList(mTxtFileList);
                    } else {
                        localListView.setVisibility(View.GONE);
                        localNoFile.setVisibility(View.VISIBLE);
                    }
                    break;
                case 13:
                    disLoading();
                    mTxtFileList = (List<TxtFileBean>) msg.obj;
                    if (mTxtFileList.size() > 0) {
                        txtNoFile.setVisibility(View.GONE);
                        txtListView.setVisibility(View.VISIBLE);
                        mTxtFileAdapter.setFileItemList(mTxtFileList);
                    } else {
                        txtListView.setVisibility(View.GONE);
                        txtNoFile.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Shows the read-failure dialog with the given brand, then stores the USB root's file count
     * from FileUtils in otgFileCount.
     */
    private void showOTGReadFailDialog(String brand) {
        if (mOTGReadFailDialog != null) {
            mOTGReadFailDialog.showDialog(brand, mOTGCallBack);
            otgFileCount = FileUtils.getFolderFileCount(Constant.LOCAL_OTG_PATH);
        }
    }

    int otgFileCount = 0;
    /**
     * On confirm, opens the system file manager through a fixed component name for two brand
     * strings; other brands get no action. An exception while starting it is caught, so the dialog
     * callback never throws.
     */
    OTGReadFailDialog.OTGReadFailDialogCallBack mOTGCallBack = new OTGReadFailDialog.OTGReadFailDialogCallBack() {
        @Override
        public void sure() {
            try {
                if (Tool.getMobileBrand().equals("Xiaomi")) {
                    //打开小米文件管理器
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    ComponentName cn = new ComponentName("com.android.fileexplorer",
                            "com.android.fileexplorer.FileExplorerTabActivity");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (Tool.getMobileBrand().equals("Meizu")) {
                    //打开魅族文件管理
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    ComponentName cn = new ComponentName("com.meizu.filemanager",
                            "com.meizu.flyme.filemanager.activity.HomeActivity");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.getLocalizedMessage();
            }

        }
    };

    private void disLoading() {
        // Dismisses only when the dialog is showing, so handler codes that arrive after the remove
        // broadcast has closed it change nothing.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Current audio folder. It starts at "/storage", above which the parent row cannot go, and is
     * changed by folder clicks, the parent row and handler codes 1 and 2.
     */
    private String dirPath = "/storage";

    /**
     * Attach broadcasts are merged: each one removes any pending code 1 and posts a new one 1000
     * ms later. Broadcasts at 0 ms and 600 ms therefore cause a single check at 1600 ms.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.caltadex.jwdsvr268.REFRESH_FILE_LIST")) {
                //录音笔接入刷新
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 1000);
            } else if (action.equals("com.caltadex.jwdsvr268.REMOVE_FILE_LIST")) {
                //录音笔移除刷新
                if (viewItem == 0) {
                    loadingDialog.dismiss();
                }
                mHandler.removeMessages(1);
                mHandler.removeMessages(2);
                mHandler.sendEmptyMessage(2);
            }
        }
    }


    //处理SD卡访问授权结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the folder picker started by deleteFile. The stored "sdFile" URI is the
        // starting value. On success it is replaced by the returned tree URI and saved. On any
        // other result the old value is saved again and the method returns without taking a
        // permission.
        if (requestCode == 1) {
            Uri uri = null;
            String savedUri = (String) MyApplication.getData("sdFile", null);
            if (savedUri != null) {
                uri = Uri.parse(savedUri);
            }
            if (resultCode == Activity.RESULT_OK) {
                uri = data.getData();//得到uri
                Log.e(TAG, "onActivityResult: " + uri.toString());
                if (uri != null) {
                    MyApplication.saveData("sdFile", uri.toString());
                }
            }
            if (resultCode != Activity.RESULT_OK) {
                if (uri != null) {
                    MyApplication.saveData("sdFile", uri.toString());
                }
                return;
            }
            // Only the read and write grant bits of the returned flags are kept, so the
            // persistable permission asks for no more than those grants.
            int takeFlags = data.getFlags();
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);

            Toast.makeText(getActivity(), "授权成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes through a DocumentFile when FileUtils can resolve one for the file. Otherwise it
     * opens the folder picker for request 1 and returns false, so a caller has to try again after
     * access is granted.
     */
    public boolean deleteFile(File file) {
        DocumentFile documentFile = FileUtils.getDocumentFile(file, getActivity());
        if (null != documentFile) {
            return documentFile.delete();
        } else {
            //申请SD卡访问权限
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 1);
        }
        return false;
    }

    /**
     * 录音笔列表分享按钮点击回调事件
     *
     * @param position 列表位置
     */
    @Override
    public void onFileItemClick(View v, int position) {
        Log.e(TAG, "onFileItemClick: 分享音频");
        recordFileBean = mFileAdapter.getItem(position);
        if (recordFileBean == null) {
            return;
        }
        final File file = new File(recordFileBean.get_path());
        if (!file.exists()) {
            showPageChange();
        } else {
            Tool.shareAudioFile(getActivity(), file);
        }
    }


    /**
     * @param fileName 文件名
     * @param islocal  true为录音文件，false为文本文件
     */
    private void showDeleteFile(String fileName, final boolean islocal) {
        messageShowDialog.showDialog(String.format(getString(R.string.dialog_delete_info), fileName),
                new MessageShowDialog.ClickCallBack() {
                    @Override
                    public void doSure() {
                        if (islocal) {
                            final File audiofile = new File(recordFileBean.get_path());
                            if (audiofile.exists()) {
                                boolean is_delete = audiofile.delete();
                                if (recordFileBean.isTransfer()) {
                                    final File txtFile = new File(recordFileBean.get_resultPath());
                                    if (txtFile.exists()) {
                                        txtFile.delete();
                                    }
                                }
                                if (is_delete) {
                                    Tool.showToast(getActivity(), getString(R.string.delete_success));
                                }
                                showPageChange();
                            }
                        } else {
                            final File txtFile = new File(txtFileBean.get_path());
                            if (txtFile.exists()) {
                                if (txtFile.delete()) {
                                    Tool.showToast(getActivity(), getString(R.string.delete_success));
                                }
                                showPageChange();
                            }
                        }
                    }

                    @Override
                    public void doCancel() {

                    }
                });
    }

    /**
     * 设置ListView滑动监听事件
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (isSearch && searchEdit.getText().toString().equals("")) {
            Log.i("FileFragment", "onTouch: 禁止滑动");
            return true;
        }
        Log.i("FileFragment", "onTouch: 滑动");
        return false;
    }

    @Override
    public void onDeleteClick(int position) {
        txtFileBean = mTxtFileAdapter.getItem(position);
        if (txtFileBean == null) {
            return;
        }
        String fileName = FileUtils.ReplaceFileName(txtFileBean.get_title());
        showDeleteFile(fileName, false);
    }

    @Override
    public void onShareClick(int position) {
        // Same steps as the audio share: a missing file causes a reload instead of a share.
        txtFileBean = mTxtFileAdapter.getItem(position);
        if (txtFileBean == null) {
            return;
        }
        final File file = new File(txtFileBean.get_path());
        if (!file.exists()) {
            showPageChange();
        } else {
            Tool.shareTxtFile(getActivity(), file);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bottom dialog is closed when the fragment is paused and again when it is stopped;
        // isShowing keeps both calls from dismissing a dialog that is not showing.
        if (bottomDialog.isShowing()) {
            bottomDialog.dismissDialog();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (bottomDialog.isShowing()) {
            bottomDialog.dismissDialog();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from initReceiver and drops pending codes 1, 2 and 3, so a
        // delayed storage check cannot run after the fragment is destroyed.
        getActivity().unregisterReceiver(mReceiver);

        mHandler.removeMessages(1);
        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
    }
}
