/*
 * Groups three public arrays; size() reports strArray's length, or zero when it is null.
 */
package com.att.ui.utils;

public class MutableStringIntArray
{
    public String[]  strArray;
    public int[]     intArray;
    public long[]    lngArry;

    public int size()
    {
        return strArray == null? 0: strArray.length;
    }
}
