/*
 * Single-instance Executor that only logs each submitted Runnable at warning level and never runs
 * the command.
 */
package com.att.ui.utils;

import com.att.logger.Log;

import java.util.concurrent.Executor;

public enum StubExecuter implements Executor
{
    INSTANCE;

    private final String TAG = StubExecuter.class.getSimpleName();

    @Override
    public void execute( Runnable command )
    {
        Log.w( TAG, "executing command = " + command );
    }
}
