/*
 * Maps numeric provisioning conflict codes to named constants, each carrying a flag that
 * isConflictCanResolvedByProvSystem returns unchanged.
 */
package com.att.uinbox.provisioning;

import java.util.HashMap;
import java.util.Map;

public enum NimbusProvisioningConflictCodes
{

	iPhoneServices(122,false),
	genericConflicts(128,false),
	unifiedMessaging(129,false),
	lteService(125,true),
	noDesc1(126,true),
	upgrade(127,true),
	mustntHappen(130,false);

	private int code;

	private boolean goToCustomerCare = false;
	
	/**
	 * Filled by the static block with every constant under its own code; getConflictCodeFromNumber
	 * returns null for any other number, such as 131 or 0.
	 */
	private static Map<Integer, NimbusProvisioningConflictCodes> codes = new HashMap<Integer, NimbusProvisioningConflictCodes>();

	static
	{
		codes.put(122, iPhoneServices);
		codes.put(125, lteService);
		codes.put(126, noDesc1);
		codes.put(127, upgrade);
		codes.put(128, genericConflicts);
		codes.put(129, unifiedMessaging);
		codes.put(130, mustntHappen);
	}

	private NimbusProvisioningConflictCodes(int code,boolean goToCustomerCare)
	{
		this.code = code;
		this.goToCustomerCare = goToCustomerCare;
	}

	public int getCode()
	{
		return code;
	}
	
	public static NimbusProvisioningConflictCodes getConflictCodeFromNumber(int code)
	{
		return codes.get(code);
	}
	
	/**
	 * Returns the goToCustomerCare flag, which is true only for codes 125, 126 and 127.
	 */
	public boolean isConflictCanResolvedByProvSystem()
	{
		return goToCustomerCare;
	}
}
