/*
 * Visitor result as a map of named values; defaultVisitorResponse is one shared
 * NullVisitorResponse instance.
 */
package com.att.interfaces;

import com.att.uinbox.visitors.response.NullVisitorResponse;

import java.util.Map;

public interface IVisitorResponse {
	
	public IVisitorResponse defaultVisitorResponse = new NullVisitorResponse();
	
	public Map<String,Object> getVisitorResponse();
}
