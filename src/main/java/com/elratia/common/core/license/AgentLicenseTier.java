/*
 * Maps each tier to its letter in a key and to its number, and looks tiers up by either. Both
 * lookups scan all values and return null for unknown input.
 */
package com.elratia.common.core.license;

/**
 * The tiers a licence key can grant points for. Each has a one-letter code in the key (upper case;
 * 'S' marks the key version instead) and a number.
 */
public enum AgentLicenseTier
{
	SYSTEM_COUNT_TIER('A', 1);

	private final char code;
	private final int value;

	private AgentLicenseTier(char code, int value)
	{
		this.code = code;
		this.value = value;
	}

	public char characterCode()
	{
		return code;
	}

	/**
	 * @return the tier with this letter, or null when there is none
	 */
	public static AgentLicenseTier getTier(char code)
	{
		// This is the char overload, which a char argument always picks; pass an int to look up by
		// number.
		for (AgentLicenseTier tier : values())
			if (tier.code == code)
				return tier;
		return null;
	}

	/**
	 * @return the tier with this number, or null when there is none
	 */
	public static AgentLicenseTier getTier(int value)
	{
		for (AgentLicenseTier tier : values())
			if (tier.value == value)
				return tier;
		return null;
	}
}
