package com.caltadex.jwdsvr268.view;

/**
 * Holds the listener of the item sheets shown by {@link SheetDialog}.
 */
public class ActionSheetDialog {

    public interface OnSheetItemClickListener {
        /**
         * @param which the picked item, counted from 1
         */
        void onSheetItemClick(int which);
    }
}
