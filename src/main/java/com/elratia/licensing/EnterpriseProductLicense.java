/*
 * Decodes an encrypted tier license code into a TierKey and sorts it into none, invalid, permanent
 * or temporary, then answers product, feature, tier-point and hardware questions from that key.
 * The constructor runs setLicenseCode, which resets all state, decrypts through the shared static
 * decoder, checks the product code and, for temporary keys, checks that the current time falls
 * inside a window ending at the noon-adjusted expiration date. The queries then read the stored
 * licenseKey and licenseType. When loading fails or the product code is rejected, the key is null
 * and the queries fall back to null, zero, empty or false. Hardware checks compare an MD5 short
 * hash of the supplied hardware key with the hash stored in the license.
 */
package com.elratia.licensing;

import com.elratia.common.core.encryption.AESUtils;
import com.elratia.common.core.encryption.EncryptUtil;
import com.elratia.common.core.encryption.MD5;
import com.elratia.common.core.license.AgentLicenseTier;
import com.elratia.common.core.license.InvalidLicenseVersionException;
import com.elratia.common.core.license.TierKey;
import com.elratia.common.core.util.ValidationHelper;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseProductLicense
{
	private static final Logger logger = LoggerFactory.getLogger(EnterpriseProductLicense.class);
	
	//Maximum time a system specific (primary) temporary license key remains valid
	//before its expiration date.
	public static final long MAX_SYSTEM_SPECIFIC_TEMP_DAYS = 3 * 365;
	/**
	 * The window length for hardware-bound temporary keys is 1095 days. The L literals keep the
	 * product in long arithmetic: 86,400,000 ms per day × 1095 = 94,608,000,000 ms.
	 */
	public static final long MAX_SYSTEM_SPECIFIC_TEMP_MILLIS = (1000L * 60L * 60L * 24L * MAX_SYSTEM_SPECIFIC_TEMP_DAYS);

	//Maximum time other temporary license keys remain valid before their expiration date.
	public static final long MAX_GENERIC_TEMP_DAYS = 380 + 15;
	/**
	 * 395 days, so 86,400,000 × 395 = 34,128,000,000 ms. setLicenseCode subtracts this from the
	 * expiration of temporary keys that carry the generic hardware hash to find their earliest
	 * valid moment.
	 */
	public static final long MAX_GENERIC_TEMP_MILLIS = (1000L * 60L * 60L * 24L * MAX_GENERIC_TEMP_DAYS);
	
	/**
	 * Only TIERKEY can be loaded; the POINTKEY branch in setLicenseCode throws, and the catch
	 * turns that into TYPE_INVALID.
	 */
	private static enum LicenseKeyType { TIERKEY, POINTKEY };
	/**
	 * INVALID, PERMANENT and TEMPORARY also serve as indexes 0 to 2 into the array in
	 * getLicenseTypeString, so their numbering must stay contiguous from zero.
	 */
	public static final int TYPE_NONE = -1;
	public static final int TYPE_INVALID = 0;
	public static final int TYPE_PERMANENT = 1;
	public static final int TYPE_TEMPORARY = 2;
	
	public static final String PRODUCT_CODE_VCM = "VCM";
	public static final String PRODUCT_CODE_INTERMAPPER = "VCI";
	
	/**
	 * A decoded key whose product code is outside this set is discarded and marked invalid by
	 * setLicenseCode.
	 */
	private static final Set<String> VALID_PRODUCT_CODES
		= Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(PRODUCT_CODE_VCM, PRODUCT_CODE_INTERMAPPER)));

	/**
	 * Temporary keys with this hardware code get the shorter generic window and pass isValidOn for
	 * any hardware key.
	 */
	private static final String GENERIC_HARDWARE_HASH = "0000000000";

		// Feature flags stored in the license key.
	public enum FEATURE
	{
		DATA_COLLECTION_ENABLED((byte) 0x01),
		VCM_ENTERPRISE_ENABLED((byte) 0x02);

		/**
		 * A single-bit mask, tested against TierKey.getFlags() with a bitwise AND.
		 */
		private final byte mask;

		private FEATURE(byte mask)
		{
			this.mask = mask;
		}
	}

	/**
	 * Null when nothing is loaded, decoding failed or the product code was rejected; every query
	 * below checks for that first.
	 */
	private TierKey licenseKey = null;
	private String licenseCode = "";
	private int licenseType = TYPE_NONE; //No license loaded yet.
	private int licenseKeyVersion = 0;
	private String errorMessage = "";

	/**
	 * Leaves the instance in the no-license state: TYPE_NONE, an empty code and a null key.
	 */
	public EnterpriseProductLicense()
	{
		//Empty
	}

	public EnterpriseProductLicense(String licenseCode)
	{
		// The boolean result is ignored; the outcome is read through getLicenseType and
		// getErrorMessage.
		this.setLicenseCode(licenseCode, LicenseKeyType.TIERKEY);
	}

	/**
	 * Built once when the class loads and shared by every instance. A failure is rethrown from the
	 * static initializer, so the class cannot be initialized at all.
	 */
	private static EncryptUtil decoder = null;
	static {
		try {
			decoder = AESUtils.init("PLACEHOLDER_KEY!");
		} catch (Exception ex) {
			throw new RuntimeException("Error initilizing node license.", ex);
		}
	}

	/**
	 * Replaces all earlier state. Failures are recorded in licenseType and errorMessage rather
	 * than thrown, and every path returns true.
	 */
	private boolean setLicenseCode(String licCode, LicenseKeyType licenseKeyType)
	{
		try
		{
			String customErrorMsg = "";
			// A null code ends in the catch as TYPE_INVALID, since at the latest trim throws on
			// it.
			ValidationHelper.checkForNull("License Code", licCode);

			licenseCode = licCode.trim();
			// Clearing every field first means nothing from a previous code survives a failure
			// partway through.
			licenseKey = null;
			licenseType = TYPE_NONE;
			licenseKeyVersion = 0;
			errorMessage = "";

			// A blank or whitespace-only code is not marked invalid: it stays TYPE_NONE with a
			// message.
			if (licenseCode.length() == 0) {
				errorMessage = "No license key was supplied.";
				return true;
			}

			logger.trace("Loading license as " + licenseKeyType);
			switch (licenseKeyType) {
				case TIERKEY:
					licenseKey = new TierKey();
					licenseKey.setEncryptedKey(licenseCode, decoder);
					setLicenseKeyVersion(licenseKey.getLicenseKeyVersion());
					break;
				case POINTKEY:
					throw new InvalidLicenseVersionException("Point keys are not supported");
			}

			logger.debug("Decoded tier key for product " + licenseKey.getProductCode()
					+ " (type " + licenseKey.getKeyType() + ", " + "version " + licenseKey.getLicenseKeyVersion()
					+ ")");

			// On rejection the key is dropped so the getters report defaults, but
			// licenseKeyVersion keeps the decoded version.
			if (!VALID_PRODUCT_CODES.contains(licenseKey.getProductCode())) {
				customErrorMsg = "License Application is not correct: ";
				customErrorMsg += licenseKey.getProductCode();
				logger.debug(customErrorMsg);

				licenseType = TYPE_INVALID;
				licenseKey = null;
			} else {
				// A negative value passes through unchanged and marks the key invalid; zero means
				// there is no expiration date.
				long expirationDate = adjustExpirationDate(licenseKey.getExpirationDate());

				if (expirationDate < 0) {
					licenseType = TYPE_INVALID;
				} else if (licenseKey.getKeyType() == 1) {
					licenseType = TYPE_PERMANENT;
					if (expirationDate > 0)
					{
							Date endDate = new Date(expirationDate);
							logger.trace("Permanent license product-build coverage ends: " + endDate);
					}
				} else {
					// Every other key type is treated as temporary and needs a positive expiration
					// date.
					if (expirationDate == 0) {
						licenseType = TYPE_INVALID;
						customErrorMsg = "Temporary license must have an expiration date.";
						logger.trace("Temporary license must have an expiration date");
					} else {
						// The stored hardware code picks the window: generic keys start 395 days
						// before expiration, hardware-bound keys 1095 days before.
						String licenseHash = getLicenseHash();
						Date startDate;
						if (licenseHash.equals(GENERIC_HARDWARE_HASH)) {
							// If this temp key is not locked to the hardware, assume it is
							// a temp code that is available for any provisioning, like eval or demo keys.
							startDate = new Date(expirationDate - MAX_GENERIC_TEMP_MILLIS);
						} else {
							startDate = new Date(expirationDate - MAX_SYSTEM_SPECIFIC_TEMP_MILLIS);
						}
						Date endDate = new Date(expirationDate);
						long now = System.currentTimeMillis();

						logger.trace("Temporary license range: " + startDate + " --> " + endDate);

						// The key is valid only while start <= now <= end; before the start, the
						// message carries the start date instead.
						if (endDate.getTime() < now) {
							licenseType = TYPE_INVALID;
							customErrorMsg = "Temporary license is not valid after: ";
							customErrorMsg += endDate;
							logger.trace(customErrorMsg);
						}
						else if (startDate.getTime() > now) {
							licenseType = TYPE_INVALID;
							customErrorMsg = "Temporary license is not valid until: ";
							customErrorMsg += startDate;
							logger.warn(customErrorMsg);
						}
						else
						{
							licenseType = TYPE_TEMPORARY;
						}
					}
				}
			}

			// Every path that does not throw reaches here, so a successful load leaves an empty
			// message.
			errorMessage = customErrorMsg;
		}
		catch (Exception e)
		{
			// Only the exception's class name is logged, not the code itself.
			logger.error("Invalid license code (" + e.getClass().getSimpleName() + ")");
			licenseType = TYPE_INVALID;
			licenseKey = null;
			errorMessage = "The license key could not be decoded.";
		}
		return true;
	}

	/**
	 * @deprecated - use {@link #isInterMapperProduct()} instead.
	 */
	@Deprecated
	public AtomicBoolean isInterMapperProductCode(){
		// A new AtomicBoolean is made on each call, so changing it has no effect on this license.
		return new AtomicBoolean(isInterMapperProduct());
	}
	public boolean isInterMapperProduct() {
		return PRODUCT_CODE_INTERMAPPER.equals(getProductCode());
	}

	public String getProductCode() {
		return licenseKey == null ? null : licenseKey.getProductCode();
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getLicenseCode()
	{
		return licenseCode;
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	public String getLicenseTypeString()
	{
		if(licenseType == TYPE_NONE)
		{
			return "None";
		}
		else
		{
			String[] licenseTypeStrings = { "Invalid", "Permanent", "Temporary" };
			// The index equals the constant's value; for example, TYPE_TEMPORARY = 2 gives
			// "Temporary".
			return licenseTypeStrings[licenseType];
		}
	}

	public Date getExpirationDate()
	{
		if(licenseKey == null)
		{
			return null;
		}

		// Zero is reported as null. Other values come back noon-adjusted, unlike
		// getExpirationEpochTime.
		if(licenseKey.getExpirationDate() != 0)
		{
			return new Date(adjustExpirationDate(licenseKey.getExpirationDate()));
		}
		else
		{
			return null;
		}
	}

	public long getExpirationEpochTime()
	{
		if (licenseKey == null)
		{
			return 0;
		}
		// Raw value from the key, without the noon adjustment; 0 also covers the no-key case.
		return licenseKey.getExpirationDate(); 
	}

	public String getLicenseHash()
	{
		if(licenseKey == null)
		{
			return "";
		}

		// Compared with GENERIC_HARDWARE_HASH in setLicenseCode and with getMD5ShortHash results
		// in isValidOn.
		return licenseKey.getHardwareCode();
	}

	public int getTierPoints(AgentLicenseTier tier)
	{
		if(licenseKey == null)
		{
			return 0;
		}

		return licenseKey.getPoints(tier);
	}

	public int getTierPoints(int tier)
	{
		if(licenseKey == null)
		{
			return 0;
		}

		return licenseKey.getPoints(tier);
	}

	public boolean isUnlimitedSystemCount()
	{
		if(licenseKey == null)
		{
			return false;
		}

		// Only the exact value 99999 in the system-count tier is reported as unlimited;
		// getAllowedSystemCount returns the same raw number.
		return licenseKey.getPoints(AgentLicenseTier.SYSTEM_COUNT_TIER) == 99999;
	}

	public int getAllowedSystemCount()
	{
		if(licenseKey == null)
		{
			return 0;
		}

		return licenseKey.getPoints(AgentLicenseTier.SYSTEM_COUNT_TIER);
	}

	public boolean isSystemSpecificTempCode()
	{
		if(licenseKey != null)
		{
			// Key type 2 lets isValidPermanent accept a temporary key, but such a key may still
			// have been classified invalid at load.
			return licenseKey.getKeyType() == 2;
		}
		else
		{
			return false;
		}
	}

	public int getLicenseKeyVersion()
	{
		return licenseKeyVersion;
	}

	/**
	 * setLicenseCode also resets this to 0 on each load and then writes the decoded version.
	 */
	public void setLicenseKeyVersion(int licenseKeyVersion)
	{
		this.licenseKeyVersion = licenseKeyVersion;
	}

	public boolean isDataCollectionEnabled()
	{
		if(licenseKey != null)
		{
			byte flags = licenseKey.getFlags();
			// Bit test: with flags 0x02 this returns false while isVCMEnterprise returns true;
			// with 0x03 both return true.
			return (flags & FEATURE.DATA_COLLECTION_ENABLED.mask) == FEATURE.DATA_COLLECTION_ENABLED.mask;
		}
		else
		{
			return false;
		}
	}

	public boolean isVCMEnterprise()
	{
		if(licenseKey != null)
		{
			byte flags = licenseKey.getFlags();
			return (flags & FEATURE.VCM_ENTERPRISE_ENABLED.mask) == FEATURE.VCM_ENTERPRISE_ENABLED.mask;
		}
		else
		{
			return false;
		}
	}

	public boolean isKeyExpired(long validationTimeGMT)
	{
		// Uses the raw, unadjusted expiration. A zero date never expires and a null key is never
		// expired; expiration 1000 is expired at time 1000 but not at 999.
		return ((licenseKey != null) && (licenseKey.getExpirationDate() > 0) && (licenseKey.getExpirationDate() <= validationTimeGMT));
	}

	public boolean isPerformanceMonitorValid()
	{
		if (licenseKey == null)
		{
			return false;
		}

		if (! isDataCollectionEnabled())
		{
			return false;
		}

		// Temporary keys are rechecked against the current time because they were classified at
		// load; permanent keys ignore expiration here.
		if (licenseType == TYPE_TEMPORARY)
		{
			return !isKeyExpired(System.currentTimeMillis());
		}
		else
		{
			return licenseType == TYPE_PERMANENT;
		}
	}

	public boolean isValidPermanent(String hardwareKey)
	{
		// Accepts a permanent key, or a temporary key whose key type is system-specific, and in
		// both cases also requires the hardware match. Other temporary keys and invalid or absent
		// keys return false.
		if (((getLicenseType() != TYPE_PERMANENT) && ((getLicenseType() != TYPE_TEMPORARY) || !isSystemSpecificTempCode()))
			|| !isValidOn(hardwareKey))
		{
				return false;
		}

		return true;
	}

	public boolean isValidTemporary(String hardwareKey)
	{
		return ((getLicenseType() == TYPE_TEMPORARY) && isValidOn(hardwareKey));
	}

	/**
	 * Checks only the hardware match, not the type, so a key classified TYPE_INVALID (an expired
	 * temporary key, say) can still pass; isValidAndValidOn adds the type check.
	 */
	public boolean isValidOn(String hardwareKey)
	{
		return isValidOn(hardwareKey, false);
	}

	public boolean isValidAndValidOn(String hardwareKey)
	{
		return isValidOn(hardwareKey, true);
	}

	/**
	 * Calculate the MD5 short hash of the supplied hardwareKey.
	 */
	public static String getMD5ShortHash(String hardwareKey)
	{
		String hardwareHash = null;

		try
		{
			// Upper-casing first makes hardware keys that differ only in case hash alike. A
			// missing MD5 algorithm is logged, and null is returned.
			hardwareHash = MD5.shortHash(hardwareKey.toUpperCase());
		}
		catch (NoSuchAlgorithmException ex)
		{
			logger.error("The MD5 algorithm could not be found on this system.", ex);
		}

		return hardwareHash;
	}

	private boolean isValidOn(String hardwareKey, boolean checkLicenseType)
	{
		if (checkLicenseType && (getLicenseType() != TYPE_PERMANENT) && (getLicenseType() != TYPE_TEMPORARY))
		{
			return false;
		}

		String licenseHash = getLicenseHash();
		String hardwareHash = getMD5ShortHash(hardwareKey);

		//if there was an exception generating hash, then not valid
		if (null == hardwareHash)
		{
			return false;
		}

		// The generic shortcut applies only while the key is classified temporary. The hash is
		// computed first, so a missing MD5 algorithm rejects even generic keys.
		if((getLicenseType() == TYPE_TEMPORARY) && licenseHash.equals(GENERIC_HARDWARE_HASH))
		{
			//If this temp key is not locked to the hardware, assume it is
			//a temp code that is available for any provisioning, like eval or demo keys.
			return true;
		}

		if (hardwareHash.equalsIgnoreCase(licenseHash))
		{
			return true;
		}
		else
		{
			logger.debug("License is not valid: selected hardware does not match.");
			return false;
		}
	}

	/*
	 * Moves a positive expiration time to 12:00 noon (local time) on its expiration date,
	 * so the key remains valid until noon of that day.
	 */
	private long adjustExpirationDate(long expirationDate)
	{
		// Sets the time of day on the local calendar date of the instant, so expirations at 00:00
		// and at 23:59 on one day both become 12:00 that day; zero and negatives pass through.
		if(expirationDate > 0)
		{
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(expirationDate);

			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			return cal.getTimeInMillis();
		}
		else
		{
			return expirationDate;
		}
	}
}
