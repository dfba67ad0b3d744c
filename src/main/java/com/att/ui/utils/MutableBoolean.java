/*
 * Wraps one public boolean that a called method can change for its caller.
 */
package com.att.ui.utils;

public class MutableBoolean
{
    public boolean value;
}
