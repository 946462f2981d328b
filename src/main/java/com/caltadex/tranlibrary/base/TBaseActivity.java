/*
 * Abstract activity base that implements TranView and holds a presenter of type P.
 */
package com.caltadex.tranlibrary.base;

import android.support.v4.app.FragmentActivity;

import com.caltadex.tranlibrary.view.TranView;

public abstract class TBaseActivity<P> extends FragmentActivity implements TranView {
    protected P mPresenter;
}
