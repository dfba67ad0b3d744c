/*
 * Holds one integer ctnID for a provisioning response, 0 until set.
 */
package com.att.uinbox.provisioning;

public class PCO
{
	private int ctnID;


	@Override
	public String toString()
	{
		return "PCO [ctnID=" + ctnID + "]";
	}


	public int getCtnID()
	{
		return ctnID;
	}


	public void setCtnID(int ctnID)
	{
		this.ctnID = ctnID;
	}
}
