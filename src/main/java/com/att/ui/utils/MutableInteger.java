/*
 * Wraps one public int that a called method can change for its caller.
 */
package com.att.ui.utils;

public class MutableInteger
{
    public int value;

    public MutableInteger(int value)
    {
        this.value = value;
    }
}
