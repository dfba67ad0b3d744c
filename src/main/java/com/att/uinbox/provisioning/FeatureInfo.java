/*
 * Holds two feature values, a string ncy and a boolean amg, for a provisioning status; amg
 * defaults to false.
 */
package com.att.uinbox.provisioning;

public class FeatureInfo
{
	private String ncy;
	private boolean amg;
	
	public String getNcy() {
		return ncy;
	}


	public void setNcy(String ncy) {
		this.ncy = ncy;
	}


	public boolean getAmg() {
		return amg;
	}

	public void setAmg(boolean amg) {
		this.amg = amg;
	} 

	@Override
	public String toString()
	{
		return "amg = "+amg+", ncy"+ncy;
	}
}
