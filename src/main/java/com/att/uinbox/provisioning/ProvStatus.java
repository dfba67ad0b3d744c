/*
 * Holds the provisioning status values of a response: integer ctnID and subID, both 0 until set,
 * plus a FeatureInfo that stays null until setFeatureInfo is called.
 */
package com.att.uinbox.provisioning;

public class ProvStatus
{
	private int ctnID;
	private int subID;
	private FeatureInfo featureInfo;

	@Override
	public String toString()
	{
		return "ProvStatus [ctnID=" + ctnID + ", subID=" + subID + ", featureInfo=" + featureInfo + "]";
	}

	public int getCtnID()
	{
		return ctnID;
	}

	public void setCtnID(int ctnID)
	{
		this.ctnID = ctnID;
	}

	public int getSubID()
	{
		return subID;
	}

	public void setSubID(int subID)
	{
		this.subID = subID;
	}

	public FeatureInfo getFeatureInfo()
	{
		return featureInfo;
	}

	public void setFeatureInfo(FeatureInfo featureInfo)
	{
		this.featureInfo = featureInfo;
	}
}
