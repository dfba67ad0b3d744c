/*
 * Serializable pair of a contact detail's type and its value.
 */
package com.att.ui.data;

import java.io.Serializable;

public class ContactInfo implements Serializable {
    public CharSequence type;
    public String value;
}
