/*
 * Lets fragments receive ApiCallback results on the UI thread: both callbacks move work onto the
 * activity's UI thread and pass the request along with its result or error to the two abstract
 * hooks that subclasses implement.
 */
package com.tornevel.cloud.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;
import com.sea_monster.network.ApiCallback;

public abstract class BaseFragment extends Fragment implements ApiCallback {
	@Override
	public void onComplete(final AbstractHttpRequest request, final Object result) {
		// Both callbacks move work to the UI thread; getActivity() is null once detached, so a
		// reply arriving after that is dropped.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCallApiSuccess(request, result);
			}
		});
	}

	@Override
	public void onFailure(final AbstractHttpRequest request, final BaseException e) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCallApiFailure(request, e);
			}
		});
	}

	/**
	 * Runs on the UI thread with the same request and result the network layer passed in, and only
	 * if the fragment was attached when the reply arrived.
	 */
	public abstract void onCallApiSuccess(AbstractHttpRequest request, Object result);

	public abstract void onCallApiFailure(AbstractHttpRequest request, BaseException e);
}
