// Stand-in for the QQ SDK's result listener (the QQ SDK and app are not rebuilt here).
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
