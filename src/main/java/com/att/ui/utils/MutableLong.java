/*
 * Wraps one public long that a called method can change for its caller.
 */
package com.att.ui.utils;

public class MutableLong
{
    public long value;

    public MutableLong(long value)
    {
        this.value = value;
    }
}
