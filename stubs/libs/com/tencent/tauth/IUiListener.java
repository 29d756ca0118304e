// Stand-in for the QQ SDK (not served by any registry): the listener its sign-in, profile and
// share calls answer.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
