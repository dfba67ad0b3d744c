/*
 * A visitor response whose map getter returns null instead of an empty map.
 */
package com.att.uinbox.visitors.response;

import com.att.interfaces.IVisitorResponse;

import java.util.Map;

public class HashVisitorResponse implements IVisitorResponse {





	@Override
	public Map<String, Object> getVisitorResponse() {
		return null;
	}

}
