package com.mivorio.dev607411.app862272;

import android.app.Activity;

/**
 * Audio437211, whose playlist is built at once from its track arrays.
 */
public class Audio437211Test extends AudioScreenTest
{
	@Override
	Class<? extends Activity> screenClass()
	{
		return Audio437211.class;
	}
}
