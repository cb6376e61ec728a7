package com.sl.surveyor.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lazy encryption converter that converts legacy encrypted properties to AES-256-GCM
 * on-demand (lazy loading) when credentials are accessed.
 * 
 * <p><b>Key Features:</b></p>
 * <ul>
 *   <li>Lazy conversion on first access</li>
 *   <li>Thread-safe file operations with locking</li>
 *   <li>Atomic file updates (temp file + atomic move)</li>
 *   <li>Automatic backup before the first file update</li>
 *   <li>Conversion metrics and logging</li>
 *   <li>Skips properties already converted this session</li>
 * </ul>
 * 
 * <p><b>Usage:</b></p>
 * <pre>{@code
 * LazyEncryptionConverter converter = new LazyEncryptionConverter(
 *     propertiesFile, appDir, keyManager
 * );
 * 
 * String value = converter.getAndConvert(propertyKey, encryptedValue);
 * }</pre>
 * 
 * <p><b>Conversion Flow:</b></p>
 * <ol>
 *   <li>Check if property needs conversion (not already AES-256-GCM)</li>
 *   <li>Decrypt using existing format (Blowfish/AES-128-CBC)</li>
 *   <li>Encrypt using AES-256-GCM</li>
 *   <li>Update properties file atomically</li>
 *   <li>Record metrics</li>
 * </ol>
 */
public class LazyEncryptionConverter {
    
    private static final Logger logger = LogManager.getLogger(LazyEncryptionConverter.class);
    
    private static final String BACKUP_SUFFIX = ".backup";
    private static final String TEMP_SUFFIX = ".tmp";
    
    private final File propertiesFile;
    private final File appDir;
    private final EncryptionKeyManager keyManager;
    private final MultiFormatDecryptor decryptor;
    private final EncryptionService aesGcmService;
    private final EncryptionMetrics metrics;
    
    // Track which properties have been converted this session (thread-safe)
    private final Set<String> convertedProperties = ConcurrentHashMap.newKeySet();
    
    /**
     * volatile so one thread sees a backup taken by another; set only after createBackup returns.
     */
    private volatile boolean backupCreated = false;
    
    /**
     * Creates a new LazyEncryptionConverter.
     * 
     * @param propertiesFile The properties file to manage
     * @param appDir Application directory for key resolution
     * @param keyManager Encryption key manager
     * @throws IllegalArgumentException if any parameter is null
     */
    public LazyEncryptionConverter(File propertiesFile, File appDir, 
                                  EncryptionKeyManager keyManager) {
        if (propertiesFile == null) {
            throw new IllegalArgumentException("propertiesFile cannot be null");
        }
        if (appDir == null) {
            throw new IllegalArgumentException("appDir cannot be null");
        }
        if (keyManager == null) {
            throw new IllegalArgumentException("keyManager cannot be null");
        }
        
        this.propertiesFile = propertiesFile;
        this.appDir = appDir;
        this.keyManager = keyManager;
        this.decryptor = new MultiFormatDecryptor(appDir, keyManager);
        this.aesGcmService = EncryptionServiceFactory.getInstance(
            EncryptionServiceFactory.Algorithm.AES_256_GCM);
        this.metrics = new EncryptionMetrics();
        
        logger.debug("LazyEncryptionConverter initialized for: {}", propertiesFile.getAbsolutePath());
    }
    
    /**
     * Gets an encrypted property value, converting it to AES-256-GCM if needed.
     * 
     * <p>This method handles three cases:</p>
     * <ol>
     *   <li>Property is plaintext (not encrypted) - encrypt it</li>
     *   <li>Property is AES-256-GCM - decrypt, fixing nested encryption if found</li>
     *   <li>Property is Blowfish/AES-128-CBC - decrypt, check for nesting, re-encrypt with AES-256-GCM</li>
     * </ol>
     * 
     * @param propertyKey The property key to retrieve
     * @param encryptedValue The current encrypted value
     * @return The decrypted plaintext value, or the value as-is if it is null or empty
     * @throws IllegalArgumentException if propertyKey is null or empty
     */
    public String getAndConvert(String propertyKey, String encryptedValue) {
        // Whitespace-only keys are rejected like empty ones.
        if (propertyKey == null || propertyKey.trim().isEmpty()) {
            throw new IllegalArgumentException("propertyKey cannot be null or empty");
        }
        // Null or blank values are returned unchanged and never written to the file, so they stay
        // unencrypted.
        if (encryptedValue == null || encryptedValue.trim().isEmpty()) {
            logger.debug("Property {} has null/empty value, returning as-is", propertyKey);
            return encryptedValue;
        }
        
        // Any failure below is wrapped again with the property key in its message, including the
        // EncryptionException thrown by the conversion methods.
        try {
            // 1. Unescape Java properties escaping (\\: → :, \= → = )
            String unescapedValue = unescapePropertiesValue(encryptedValue);
            
            // 2. Detect format (using UNESCAPED value!)
            EncryptionFormat format = decryptor.detectFormat(unescapedValue);
            
            logger.debug("Property {} detected format: {}", propertyKey, format);
            
            // 3. Handle based on format (all use unescapedValue)
            switch (format) {
                case AES_256_GCM:
                    // Decrypt, and repair the stored value if it turns out to be nested
                    return decryptOnly(propertyKey, unescapedValue);
                    
                case BLOWFISH:
                case AES_128_CBC:
                    // Decrypt, check for nesting, re-encrypt with AES-256-GCM
                    return convertAndUpdate(propertyKey, unescapedValue, format);
                    
                // Unrecognised formats take the plaintext path, which first tries a legacy
                // decryption.
                case PLAINTEXT:
                default:
                    // Encrypt from scratch (but check if it's actually encrypted!)
                    return encryptPlaintextAndUpdate(propertyKey, unescapedValue);
            }
            
        } catch (Exception e) {
            logger.debug("Failed to get and convert property: {}", propertyKey, e);
            throw new EncryptionException("Failed to get and convert property: " + 
                                         propertyKey, e);
        }
    }
    
    /**
     * Decrypt-only mode for properties already in AES-256-GCM format.
     * 
     * <p>The property is only rewritten if the decrypted value is itself still encrypted.</p>
     * 
     * @param propertyKey The property key
     * @param encryptedValue The AES-256-GCM encrypted value
     * @return The decrypted plaintext value
     */
    private String decryptOnly(String propertyKey, String encryptedValue) {
        logger.debug("LazyEncryptionConverter: Property {} already AES-256-GCM, decrypting", 
            propertyKey);
        
        // Decrypt (may throw on wrong password/tampered data)
        String decryptedValue = decryptor.decrypt(encryptedValue);
        logger.debug("LazyEncryptionConverter: Decrypted property '{}'", propertyKey);
        
        // SAFETY VALVE: Check if decrypted value is doubly-encrypted
        EncryptionFormat innerFormat = decryptor.detectFormat(decryptedValue);
        // Only one inner layer is removed; the result of the second decrypt is returned without a
        // further format check.
        if (innerFormat != EncryptionFormat.PLAINTEXT) {
            logger.warn("LazyEncryptionConverter: Detected NESTED encryption for property '{}': " +
                "outer=AES_256_GCM, inner={}", propertyKey, innerFormat);
            logger.debug("LazyEncryptionConverter: Decrypting inner {} layer", innerFormat);
            
            // Decrypt the inner layer
            decryptedValue = decryptor.decrypt(decryptedValue);
            logger.debug("LazyEncryptionConverter: Successfully decrypted nested credential");
            
            // Re-encrypt with a single AES-256-GCM layer to repair the stored value
            try {
                logger.debug("LazyEncryptionConverter: Fixing nested encryption for property '{}' by re-encrypting properly", 
                    propertyKey);
                
                // Any failure while repairing is only logged. The plaintext is still returned and
                // the file keeps the nested value. Because this path never consults
                // convertedProperties, the repair is attempted again on the next access.
                String password = keyManager.getPassword();
                String salt = keyManager.getSalt();
                
                String properlyEncrypted = aesGcmService.encrypt(decryptedValue, password, salt);
                
                // Update the property file with corrected value
                updatePropertyInFile(propertyKey, properlyEncrypted);
                convertedProperties.add(propertyKey);
                
                logger.debug("LazyEncryptionConverter: Fixed nested encryption for property '{}'", 
                    propertyKey);
                    
            } catch (Exception e) {
                logger.warn("LazyEncryptionConverter: Could not fix nested encryption for property '{}': {}", 
                    propertyKey, e.getMessage());
                // Don't throw - we still got the decrypted value to return
            }
        }
        
        return decryptedValue;
    }
    
    /**
     * Converts a property from legacy format to AES-256-GCM.
     */
    private String convertAndUpdate(String propertyKey, String encryptedValue, 
                                    EncryptionFormat format) {
        // A key rewritten earlier this session is only decrypted when a legacy value is passed
        // again for it. There is no file write and no nested-layer check on this path.
        if (convertedProperties.contains(propertyKey)) {
            logger.debug("Property {} already converted this session, decrypting", propertyKey);
            return decryptor.decrypt(encryptedValue);
        }
        
        // The timing covers decryption, re-encryption and the file write.
        long startTime = System.currentTimeMillis();
        
        try {
            logger.debug("LazyEncryptionConverter: Converting property {} from {} to AES-256-GCM", 
                propertyKey, format);
            
            // 1. Decrypt using legacy format
            String plaintext = decryptor.decrypt(encryptedValue);
            logger.debug("LazyEncryptionConverter: Decrypted {} property '{}'", format, propertyKey);
            
            // Check if decrypted value is doubly-encrypted
            EncryptionFormat innerFormat = decryptor.detectFormat(plaintext);
            // As in decryptOnly, at most one inner layer is removed.
            if (innerFormat != EncryptionFormat.PLAINTEXT) {
                logger.warn("LazyEncryptionConverter: Detected NESTED encryption for property '{}': " +
                    "outer={}, inner={}", propertyKey, format, innerFormat);
                logger.debug("LazyEncryptionConverter: Decrypting inner {} layer", innerFormat);
                
                // Decrypt the inner layer
                plaintext = decryptor.decrypt(plaintext);
                logger.debug("LazyEncryptionConverter: Successfully decrypted nested credential for '{}'", 
                    propertyKey);
            }
            
            // 2. Encrypt using AES-256-GCM
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            String newEncryptedValue = aesGcmService.encrypt(plaintext, password, salt);
            
            // 3. Update file atomically
            updatePropertyInFile(propertyKey, newEncryptedValue);
            
            // 4. Mark as converted
            convertedProperties.add(propertyKey);
            
            // 5. Record metrics
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordSuccessfulConversion(duration);
            
            logger.debug("Successfully converted property {} from {} to AES-256-GCM in {}ms", 
                        propertyKey, format, duration);
            
            // 6. Return decrypted value
            return plaintext;
            
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordFailedConversion();
            
            logger.debug("Failed to convert property {} from {} to AES-256-GCM", 
                        propertyKey, format, e);
            
            throw new EncryptionException(
                "Failed to convert property " + propertyKey + " from " + format + 
                " to AES-256-GCM", e);
        }
    }
    
    /**
     * Encrypts a plaintext property for the first time.
     * 
     * <p><b>IMPORTANT:</b> Before treating as plaintext, first attempt legacy decryption
     * (Blowfish or AES-128-CBC). If successful, convert directly using the already-decrypted
     * value. This prevents nested encryption when legacy properties are mislabeled as
     * PLAINTEXT by format detection.</p>
     */
    private String encryptPlaintextAndUpdate(String propertyKey, String plaintextValue) {
        // For a key already converted this session the value is returned as given, with no trial
        // decryption and no further write.
        if (convertedProperties.contains(propertyKey)) {
            logger.debug("Property {} already converted this session, returning plaintext", 
                        propertyKey);
            return plaintextValue;
        }
        
        // Before encrypting as plaintext, check if this is still encrypted
        // in a legacy format that was misdetected as PLAINTEXT
        boolean legacyDecrypted = false;
        try {
            logger.debug("Attempting to decrypt '{}' as legacy format before treating as plaintext", propertyKey);
            
            // Try to decrypt as legacy format (Blowfish or AES-128-CBC)
            String decrypted = decryptor.decrypt(plaintextValue);
            legacyDecrypted = true;
            
            logger.warn("Property '{}' was detected as PLAINTEXT but successfully decrypted as legacy format! " +
                       "Converting directly using already-decrypted value to prevent nested encryption.", propertyKey);
            
            // The value WAS encrypted with legacy format, just used the wrong detection
            // Use the already-decrypted value directly (do NOT decrypt again!)
            
            EncryptionFormat actualFormat = EncryptionFormat.BLOWFISH; // Assume Blowfish
            // actualFormat only labels log lines: an "ENC:" prefix is reported as AES-128-CBC,
            // anything else as Blowfish. Decryption was already done by the decryptor.
            if (plaintextValue.startsWith("ENC:")) {
                actualFormat = EncryptionFormat.AES_128_CBC;
            }
            
            logger.debug("Property '{}' was {} format, already decrypted, re-encrypting to AES-256-GCM", 
                propertyKey, actualFormat);
            
            // SAFETY VALVE: Check if decrypted value is doubly-encrypted
            EncryptionFormat innerFormat = decryptor.detectFormat(decrypted);
            if (innerFormat != EncryptionFormat.PLAINTEXT) {
                logger.warn("Detected NESTED encryption for property '{}': " +
                    "outer={}, inner={}", propertyKey, actualFormat, innerFormat);
                logger.debug("Decrypting inner {} layer", innerFormat);
                
                // Decrypt the inner layer
                decrypted = decryptor.decrypt(decrypted);
                logger.debug("Successfully decrypted nested credential for '{}'", propertyKey);
            }
            
            // Re-encrypt to AES-256-GCM
            long startTime = System.currentTimeMillis();
            // Duration here covers only re-encryption and the file update, not the trial
            // decryption above.
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            String newEncryptedValue = aesGcmService.encrypt(decrypted, password, salt);
            
            updatePropertyInFile(propertyKey, newEncryptedValue);
            convertedProperties.add(propertyKey);
            
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordSuccessfulConversion(duration);
            
            logger.debug("Successfully converted property {} from {} to AES-256-GCM in {}ms", 
                        propertyKey, actualFormat, duration);
            
            // Returns the decrypted text, not the input, because the input was ciphertext.
            return decrypted;
            
        } catch (Exception e) {
            if (legacyDecrypted) {
                // The value was legacy ciphertext; converting it failed after decryption
                metrics.recordFailedConversion();
                throw new EncryptionException(
                    "Failed to convert property " + propertyKey + " to AES-256-GCM", e);
            }
            // Decryption failed - this was genuinely plaintext
            logger.debug("Property '{}' could not be decrypted as legacy format, treating as plaintext: {}", 
                propertyKey, e.getMessage());
        }
        
        long startTime = System.currentTimeMillis();
        
        try {
            logger.debug("Encrypting plaintext property {} to AES-256-GCM", propertyKey);
            
            // 1. Encrypt plaintext using AES-256-GCM
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            String encryptedValue = aesGcmService.encrypt(plaintextValue, password, salt);
            
            // 2. Update file atomically
            updatePropertyInFile(propertyKey, encryptedValue);
            
            // 3. Mark as converted
            convertedProperties.add(propertyKey);
            
            // 4. Record metrics
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordSuccessfulConversion(duration);
            
            logger.debug("Successfully encrypted plaintext property {} to AES-256-GCM in {}ms", 
                        propertyKey, duration);
            
            // Returns the caller's value as given (after unescaping), because it was already
            // plaintext.
            return plaintextValue;
            
        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            metrics.recordFailedConversion();
            
            logger.debug("Failed to encrypt plaintext property {} to AES-256-GCM", 
                        propertyKey, e);
            
            throw new EncryptionException(
                "Failed to encrypt plaintext property " + propertyKey + " to AES-256-GCM", e);
        }
    }
    
    /**
     * Updates a property in the properties file atomically.
     * 
     * <p>Uses file locking and atomic move for safety.</p>
     * 
     * @param propertyKey The property key to update
     * @param newValue The new encrypted value
     * @throws IOException if file operations fail
     */
    private synchronized void updatePropertyInFile(String propertyKey, String newValue) throws IOException {
        // With no properties file there is nothing to lock, back up or rewrite. This returns
        // normally, so callers still mark the key converted and record a success.
        if (!propertiesFile.exists()) {
            logger.warn("Properties file does not exist, skipping update: {}", 
                       propertiesFile.getAbsolutePath());
            return;
        }
        
        // Create lock file
        File lockFile = new File(propertiesFile.getParentFile(), 
                                propertiesFile.getName() + ".lock");
        
        // The lock is taken on a separate ".lock" sibling rather than on the properties file,
        // because the properties file itself is replaced by a move while the lock is held.
        // channel.lock() blocks until another process holding the lock releases it.
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
             FileChannel channel = raf.getChannel();
             FileLock lock = channel.lock()) {
            
            logger.debug("Acquired file lock for updating property: {}", propertyKey);
            
            // Create backup if not already created
            if (!backupCreated) {
                createBackup();
                backupCreated = true;
            }
            
            // Load properties
            Properties props = new Properties();
            // The file is reloaded under the lock rather than cached, so entries written since the
            // last load are kept and only propertyKey changes.
            try (FileInputStream fis = new FileInputStream(propertiesFile)) {
                props.load(fis);
            }
            
            // Update property
            props.setProperty(propertyKey, newValue);
            
            // Write to temp file
            File tempFile = new File(propertiesFile.getParent(), 
                                    propertiesFile.getName() + TEMP_SUFFIX);
            
            // The temp file sits in the same directory as the target so the move below stays on
            // one file system, which ATOMIC_MOVE needs; otherwise Files.move throws
            // AtomicMoveNotSupportedException and the original file is left as it was.
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                // store rewrites every entry and drops the comments and ordering of the original
                // file. It also escapes ':' and '=' in values, the escaping that
                // unescapePropertiesValue reverses.
                props.store(fos, "Updated by LazyEncryptionConverter - property: " + propertyKey);
            }
            
            // Atomic move (this is the critical operation)
            Files.move(tempFile.toPath(), propertiesFile.toPath(),
                      StandardCopyOption.REPLACE_EXISTING,
                      StandardCopyOption.ATOMIC_MOVE);
            
            logger.debug("Successfully updated property {} in file {}", 
                        propertyKey, propertiesFile.getName());
            
        } catch (IOException e) {
            logger.debug("Failed to update property {} in file {}", 
                        propertyKey, propertiesFile.getName(), e);
            throw e;
        } finally {
            // Clean up lock file
            if (lockFile.exists()) {
                lockFile.delete();
            }
        }
    }
    
    /**
     * Creates a backup of the properties file before first conversion.
     * 
     * @throws IOException if backup creation fails
     */
    private void createBackup() throws IOException {
        // An existing backup is never overwritten, so it keeps the earliest copy taken. Files.copy
        // without REPLACE_EXISTING also fails if a backup appears after the check.
        File backupFile = new File(propertiesFile.getParent(), 
                                  propertiesFile.getName() + BACKUP_SUFFIX);
        
        // Only create backup if it doesn't already exist
        if (backupFile.exists()) {
            logger.debug("Backup already exists, skipping: {}", backupFile.getName());
            return;
        }
        
        try {
            Files.copy(propertiesFile.toPath(), backupFile.toPath());
            logger.info("Created backup file: {}", backupFile.getAbsolutePath());
        } catch (IOException e) {
            logger.debug("Failed to create backup file: {}", backupFile.getAbsolutePath(), e);
            throw new IOException("Failed to create backup file", e);
        }
    }
    
    /**
     * Unescapes Java properties file escaping.
     * 
     * <p>Java Properties format escapes special characters like:</p>
     * <ul>
     *   <li>\\: → : (colon - property separator)</li>
     *   <li>\\= → = (equals - key/value separator)</li>
     *   <li>\\\\ → \\ (backslash)</li>
     *   <li>\\n → newline</li>
     *   <li>\\t → tab</li>
     *   <li>\\r → carriage return</li>
     * </ul>
     * 
     * <p>Example: {@code ENC\\:BASE64DATA} becomes {@code ENC:BASE64DATA}</p>
     * 
     * @param value The escaped value from properties file
     * @return The unescaped value for decryption
     */
    private String unescapePropertiesValue(String value) {
        // Values without a backslash are returned as the same string, untouched.
        if (value == null || !value.contains("\\")) {
            // No escaping needed
            return value;
        }
        
        // Escaped backslashes are masked first so they are not unescaped twice
        String result = value;
        // Escaped backslashes are masked as NUL before the other passes and restored last. For
        // example, the raw text a\\n yields a backslash followed by n, not a newline.
        result = result.replace("\\\\", "\0");  // Temporarily replace escaped backslash
        result = result.replace("\\=", "=");    // Unescape =
        result = result.replace("\\:", ":");    // Unescape :
        result = result.replace("\\n", "\n");   // Unescape newline
        result = result.replace("\\t", "\t");   // Unescape tab
        result = result.replace("\\r", "\r");   // Unescape carriage return
        result = result.replace("\0", "\\");    // Restore backslash
        
        return result;
    }
    
    /**
     * Gets the set of converted property keys in this session.
     * 
     * @return Unmodifiable set of converted property keys
     */
    public Set<String> getConvertedProperties() {
        // Returns a snapshot; keys converted later do not appear in it.
        return Collections.unmodifiableSet(
            new HashSet<>(convertedProperties)
        );
    }
    
    /**
     * Checks if a backup file exists.
     * 
     * @return true if backup exists, false otherwise
     */
    public boolean hasBackup() {
        File backupFile = new File(propertiesFile.getParent(), 
                                  propertiesFile.getName() + BACKUP_SUFFIX);
        return backupFile.exists();
    }
    
    /**
     * Gets the metrics for this converter.
     * 
     * @return Encryption metrics
     */
    public EncryptionMetrics getMetrics() {
        // The live metrics object is returned, so it keeps changing as conversions run.
        return metrics;
    }
    
    /**
     * Resets the conversion tracking and the backup-created flag.
     */
    public void resetConversionTracking() {
        // After a reset, converted keys are rewritten again on their next legacy or plaintext
        // access. The next write calls createBackup again, which skips a backup file that already
        // exists.
        convertedProperties.clear();
        backupCreated = false;
        logger.debug("Conversion tracking reset for {}", propertiesFile.getName());
    }
}
