/*
 * Decodes a base32 license string into a key holding a hardware code, a product code, an
 * expiration, a key type, optional flags, a key version and per-tier point counts. setEncryptedKey
 * peels fixed-width fields off the front of the decoded text in order, then reads letter-prefixed
 * numbers from what remains. The point map is locked on itself for every read and write, and a
 * tier with no entry reads as zero points.
 */
package com.elratia.common.core.license;

import com.elratia.common.core.encryption.EncryptUtil;
import com.elratia.common.core.util.ValidationHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TierKey extends LicenseKey
{
	private static final long serialVersionUID = -213207821777468155L;

	/**
	 * Inclusive upper bound that setPoints accepts, so valid points run from 0 to 99999.
	 */
	public static final int UNLIMITED_TIER_VALUE= 99999;

	private int version;
	private Map<AgentLicenseTier, Integer> pointMap;

	public TierKey()
	{
		super();
		this.pointMap = new HashMap<AgentLicenseTier, Integer>();
	}

	public TierKey(String productCode, String hardwareCode, long whenExpires)
	{
		super();
		this.pointMap = new HashMap<AgentLicenseTier, Integer>();
		this.setProductCode(productCode);
		this.setHardwareCode(hardwareCode);
		this.setExpirationDate(whenExpires);
	}

	/**
	 * Builds an empty key and fills it by decoding; a checksum or format failure surfaces as
	 * IOException.
	 */
	public static TierKey createLicenseKey(String encryptedKey, EncryptUtil encryptUtil) throws IOException
	{
		TierKey newKey = new TierKey();
		newKey.setEncryptedKey(encryptedKey, encryptUtil);
		return newKey;
	}

	@Override
	public void setEncryptedKey(String encodedKey, EncryptUtil decoder) throws IOException
	{
		if (decoder == null)
			throw new NullPointerException("The encryption utilities passed in were null.");

		ValidationHelper.checkForNull("License", encodedKey);

		encodedKey = EncryptUtil.cleanBeforeDecode(encodedKey);

		if (!verifyChecksum(encodedKey))
			throw new IOException("Checksum failed.");

		// Now remove the checksum from the code.
		encodedKey = encodedKey.substring(0, encodedKey.length() - 3);

		byte[] b = null;
		try
		{
			b = decoder.decodeBase32ToBinary(encodedKey);
		}
		catch (Exception ex)
		{
			IOException ioex = new IOException("Unable to decode the license key");
			ioex.initCause(ex);

			throw ioex;
		}

		String decodedKey = new String(b, "ISO8859_1");

		StringBuffer sb = new StringBuffer(decodedKey);
		if (sb.length() < 15)
			throw new IOException("Decoded key length too small.");

		decodedKey = sb.toString();

		// The first 10 decoded chars are the hardware code.
		setHardwareCode(decodedKey.substring(0, 10));
		decodedKey = decodedKey.substring(10);

		sb.delete(0, 10);

		StringBuffer code = new StringBuffer();
		// Scans the next 9 chars backwards so deleteCharAt does not shift indices still to visit;
		// each uppercase letter is pulled out, and reverse restores its order. For example
		// "0A12B3456" yields product code "AB" and leaves "0123456", whose first 6 chars form the
		// date field.
		for (int i = 8; i > -1; i--)
		{
			char c = sb.charAt(i);
			if (c >= 'A' && c <= 'Z')
			{
				code.append(c);
				sb.deleteCharAt(i);
			}
		}
		setProductCode(code.reverse().toString());

		try
		{
			// The 6 chars are scaled by a fixed factor, so "012345" gives 12345 * 10811194; a
			// leading minus gives a negative result, which is clamped to 0, and non-numeric text
			// becomes IOException.
			long whenExpires = Long.parseLong(sb.substring(0, 6)) * 10811194L;

			if (whenExpires < 0L) whenExpires = 0L;

			setExpirationDate(whenExpires);
		}
		catch (NumberFormatException ex)
		{
			throw new IOException("Bad data within encoded key.");
		}

		sb.delete(0, 6);

		// The type is the char code modulo 3, so it is 0, 1 or 2; '6' (code 54) gives 0, which
		// toString labels a trial license.
		int lictype = (int) sb.charAt(0);
		setKeyType((lictype % 3));

		sb.delete(0, 1);

		// Get the flags and delete the flag value
		int i = (int) sb.charAt(0);

		// a flag value is marked by the high order bit (0x80)
		if (i > 128)
		{
			// Only a char above 128 counts as flags, and only its low 7 bits are kept; any other
			// char stays in place as point data.
			i &= 0x7F;
			this.flags = (byte) i;
			sb.deleteCharAt(0);
		}

		String pointString = sb.toString();
		// If the point text, after one leading control char is dropped, has a non-digit second
		// char, the key is version 0 with no tier points: "AB..." returns here while "A12..." goes
		// on.
		if (pointString.length() >= 2)
		{
			Character firstChar = pointString.charAt(0);
			if (Character.isISOControl(firstChar))
			{
				pointString = pointString.substring(1);
			}
			Character secondChar = pointString.charAt(1);
			if (!Character.isDigit(secondChar))
			{
				setLicenseKeyVersion(0); // if the second char is not a digit, it's version 0.
				return;
			}
		}

		String[] pieces = pointString.split("(?=[a-zA-Z])"); // split on character (upper or lower case), but not in result

		// Each piece is a letter followed by digits: "A10B5S2" gives "A10", "B5" and "S2". Here
		// 'S' sets the version to 2, other letters map through AgentLicenseTier.getTier, and
		// unmapped letters are dropped. Non-digit text after a letter throws
		// NumberFormatException, and points outside 0..99999 throw IllegalArgumentException.
		for (String part : pieces)
		{
			if (part.length() >= 2)
			{
				char tier = part.charAt(0);
				if (tier > 'Z') continue; // we only accept upper case tier values

				part = part.substring(1);
				int pointsOrVersion = Integer.parseInt(part);
				if (tier == 'S') setLicenseKeyVersion(pointsOrVersion);
				else
				{
					AgentLicenseTier agentLicenseTier = AgentLicenseTier.getTier(tier);

					//We should not populate the point map if the agent tier is Unknown.
					if (agentLicenseTier != null) setPoints(agentLicenseTier, pointsOrVersion);
				}
			}
		}
	}

	public int getLicenseKeyVersion()
	{
		return version;
	}

	private void setLicenseKeyVersion(int points)
	{
		this.version = points;
	}

	// Looks up the tier by its numeric value.
	public int getPoints(int tier)
	{
		synchronized (pointMap)
		{
			Integer integer = pointMap.get(AgentLicenseTier.getTier(tier));
			if (integer == null) return 0;
			return integer.intValue();
		}
	}

	/**
	 * A tier with no entry, including null, reads as 0.
	 */
	public int getPoints(AgentLicenseTier tier)
	{
		synchronized (pointMap)
		{
			Integer integer = pointMap.get(tier);
			if (integer == null) return 0;
			return integer.intValue();
		}
	}

	private void setPoints(AgentLicenseTier tier, int points)
	{
		if (points < 0 || points > UNLIMITED_TIER_VALUE) throw new IllegalArgumentException("Invalid point value");

		synchronized (pointMap)
		{
			pointMap.put(tier, Integer.valueOf(points));
		}
	}

	/**
	 * Adds the version, tier=points pairs in HashMap iteration order, the key-type label and the
	 * flags in hex to the base description.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(' ');
		sb.append("Version=");
		sb.append(this.version);
		sb.append(' ');

		synchronized (pointMap)
		{
			boolean firstItem = true;
			for (AgentLicenseTier tier : pointMap.keySet())
			{
				if (firstItem)
				{
					firstItem = false;
				}
				else
				{
					sb.append(", ");
				}

				int points = pointMap.get(tier).intValue();
				sb.append(tier.characterCode());
				sb.append("=");
				sb.append(points);
			}
		}

		switch (this.keyType)
		{
		case 0:
			sb.append(", Trial license");
			break;
		case 1:
			sb.append(", Perm code");
			break;
		case 2:
			sb.append(", ELA key");
			break;
		default:
			sb.append(", unknown type");
			break;
		}

		sb.append(", flags=0x");
		sb.append(Integer.toHexString(this.flags));

		return sb.toString();
	}
}
