// Stand-in for the Tencent (QQ) sign-in SDK's listener, as LoginActivity implements it.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError e);

    void onCancel();
}
