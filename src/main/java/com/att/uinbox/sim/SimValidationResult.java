package com.att.uinbox.sim;

/**
 * Result of SimManager.validateSim. Two results are equal when their codes are, so the SIM state
 * listeners hear only of a change.
 * Codes: 0 no SIM, 1 SIM not ready (or its id can't be read), 2 SIM swap detected, 3 first run (SIM id
 * saved), 4 valid (or airplane mode), 5 no permission to read the phone state.
 */
public class SimValidationResult
{
	private final int code;

	public SimValidationResult(int code)
	{
		this.code = code;
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof SimValidationResult) && ((SimValidationResult) o).code == code;
	}

	@Override
	public int hashCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "SimValidationResult [code=" + code + "]";
	}
}
