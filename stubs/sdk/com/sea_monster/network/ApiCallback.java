// Stand-in for sea_monster's ApiCallback (bundled with early RongCloud IMKit): the callback of an AbstractHttpRequest.
package com.sea_monster.network;

import com.sea_monster.exception.BaseException;

public interface ApiCallback<T> {

	void onComplete(AbstractHttpRequest<T> request, T result);

	void onFailure(AbstractHttpRequest<T> request, BaseException e);
}
