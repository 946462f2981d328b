/*
 * Abstract fragment base that implements TranView and holds a presenter of type P.
 */
package com.caltadex.tranlibrary.base;

import android.support.v4.app.Fragment;

import com.caltadex.tranlibrary.view.TranView;

public abstract class TBaseFragment<P> extends Fragment implements TranView {
    protected P mPresenter;
}
