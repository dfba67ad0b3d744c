/*
 * Declares an empty public class; it has no state or behavior.
 */
package com.att.video;

public class VideoCursorAdapter {

}
