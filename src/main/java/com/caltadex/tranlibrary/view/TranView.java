/*
 * Callbacks through which a translation or speech request reports its start, its text or audio
 * result, any error and its end.
 */
package com.caltadex.tranlibrary.view;

import com.caltadex.tranlibrary.net.ApiException;

/**
 * 翻译/语音合成结果回调，TranPresenter在主线程调用
 */
public interface TranView {
    void onSubscribe();

    void onSuccess(boolean isZh, String text);

    void onResponse(String text);

    void onError(ApiException e);

    void onComplete();

    void onTts(String path);

    void onGoogleError();
}
