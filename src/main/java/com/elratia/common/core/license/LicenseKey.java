/*
 * Holds the decoded fields of a licence key. A subclass parses the encoded text in setEncryptedKey
 * with an EncryptUtil, then fills the fields through the setters and the protected flags and
 * keyType. verifyChecksum needs only the encoded text.
 */
package com.elratia.common.core.license;

import com.elratia.common.core.encryption.EncryptUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * The fields every licence key carries once decoded.
 */
public abstract class LicenseKey implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String CHECKSUM_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	protected byte flags;
	protected int keyType;
	private String productCode;
	private String hardwareCode;
	private long expirationDate;

	protected LicenseKey()
	{
	}

	public abstract void setEncryptedKey(String encodedKey, EncryptUtil decoder) throws IOException;

	/**
	 * The last three characters of a key are a checksum of the characters before them.
	 */
	protected boolean verifyChecksum(String encodedKey)
	{
		if (encodedKey == null || encodedKey.length() <= 3)
			return false;
		String body = encodedKey.substring(0, encodedKey.length() - 3);
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum = (sum * 31 + body.charAt(i)) & 0x7FFF;
		StringBuilder check = new StringBuilder();
		for (int i = 0; i < 3; i++)
		{
			check.insert(0, CHECKSUM_DIGITS.charAt(sum & 0x1F));
			sum >>= 5;
		}
		// Example: body "AB" gives 65, then 65*31+66 = 2081, whose 5-bit groups 2, 1, 1 give
		// "CBB", so "ABCBB" passes. Null keys and keys of three characters or fewer fail.
		return check.toString().equals(encodedKey.substring(body.length()));
	}

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getHardwareCode()
	{
		return hardwareCode;
	}

	public void setHardwareCode(String hardwareCode)
	{
		this.hardwareCode = hardwareCode;
	}

	/**
	 * @return the expiry in epoch milliseconds, 0 for none
	 */
	public long getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(long expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	/**
	 * @return 0 trial or temporary, 1 permanent, 2 system-specific temporary
	 */
	public int getKeyType()
	{
		return keyType;
	}

	public void setKeyType(int keyType)
	{
		this.keyType = keyType;
	}

	public byte getFlags()
	{
		return flags;
	}

	@Override
	public String toString()
	{
		// An expiry of 0 prints as never; any other value uses Date.toString in the default time
		// zone.
		return "Product=" + productCode + " Hardware=" + hardwareCode
			+ " Expires=" + (expirationDate == 0 ? "never" : new Date(expirationDate).toString());
	}
}
