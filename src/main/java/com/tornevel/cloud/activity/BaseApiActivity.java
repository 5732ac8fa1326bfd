/*
 * Moves network callbacks onto the UI thread. onComplete and onFailure post to runOnUiThread from
 * whatever thread the library calls them on, so subclasses implement onCallApiSuccess and
 * onCallApiFailure and can touch views directly.
 */
package com.tornevel.cloud.activity;

import com.sea_monster.exception.BaseException;
import com.sea_monster.network.AbstractHttpRequest;
import com.sea_monster.network.ApiCallback;

public abstract class BaseApiActivity extends TornevelBaseActivity implements ApiCallback
{

	@Override
	public void onComplete(final AbstractHttpRequest abstractHttpRequest, final Object o)
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				onCallApiSuccess(abstractHttpRequest, o);
			}
		});
	}
	
	@Override
	public void onFailure(final AbstractHttpRequest abstractHttpRequest,final BaseException e)
	{
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				onCallApiFailure(abstractHttpRequest, e);
			}
		});
	}

	public abstract void onCallApiSuccess(AbstractHttpRequest abstractHttpRequest, Object o);
	
	public abstract void onCallApiFailure(AbstractHttpRequest abstractHttpRequest, BaseException e);
	
}
