/*
 * A visitor response with no data: getVisitorResponse returns the immutable empty map from
 * Collections, never null.
 */
package com.att.uinbox.visitors.response;

import com.att.interfaces.IVisitorResponse;

import java.util.Collections;
import java.util.Map;

public class NullVisitorResponse implements IVisitorResponse {





	@Override
	public Map<String, Object> getVisitorResponse() {
		return Collections.emptyMap();
	}

}
