package com.att.ui.utils;

/**
 * Mutable string placeholder.
 *
 * Use this when a mutable string reference is needed.
 */
public class MutableString
{
    public String value;

    public MutableString( String val )
    {
        value = val;
    }

    /**
     * This form leaves value null until a caller assigns it.
     */
    public MutableString()
    {

    }
}
