package com.sl.surveyor.security;

import com.sl.surveyor.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts datasource passwords from Blowfish/AES-128-CBC formats to AES-256-GCM format.
 *
 * <p>This converter handles:
 * <ul>
 *   <li>Detecting password encryption format (multi-format support)</li>
 *   <li>Converting legacy formats to AES-256-GCM</li>
 *   <li>Preserving already-converted passwords (idempotent)</li>
 *   <li>Optional transparent file updates with file locking</li>
 * </ul>
 *
 * <p><b>Thread-Safety:</b> This class is thread-safe. Multiple threads can safely
 * call convertAndDecrypt() concurrently for different datasources.
 *
 * <p><b>File Format:</b> Preserves original file formatting and comments when updating.
 * Uses atomic file operations (write to temp, then rename) to prevent corruption.
 *
 * <p><b>Usage Example:</b>
 * <pre>
 * DatasourcePasswordConverter converter = new DatasourcePasswordConverter(
 *     datasourcesFile, appDir, keyManager
 * );
 *
 * // Decrypt and convert password
 * String plaintextPassword = converter.convertAndDecrypt(
 *     "MyDatasource",
 *     "SERVER=host,password=BF0xyz..."
 * );
 * </pre>
 */
public class DatasourcePasswordConverter {

    private static final Logger logger = LogManager.getLogger(DatasourcePasswordConverter.class);
    private static final Object FILE_LOCK = new Object();
    /**
     * Group 1 is the key and group 2 is the value up to the next comma, so a value containing a
     * comma is cut there. Keys match case-insensitively.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(
            "(password|clientSecret|authenticationKey|secret access key|token|proxy password)\\s*=\\s*([^,]*)",
            Pattern.CASE_INSENSITIVE
    );

    private final File datasourcesFile;
    private final File appDir;
    private final EncryptionKeyManager keyManager;
    private final MultiFormatDecryptor decryptor;
    private final EncryptionService aesGcmService;
    private final EncryptionMetrics metrics;
    private final Set<String> convertedDatasources;
    private volatile boolean backupCreated = false;

    /**
     * Constructs a new DatasourcePasswordConverter.
     *
     * @param datasourcesFile path to datasources file
     * @param appDir application directory
     * @param keyManager key manager for AES-256-GCM encryption
     * @throws IllegalArgumentException if any parameter is null
     */
    public DatasourcePasswordConverter(File datasourcesFile, File appDir, EncryptionKeyManager keyManager) {
        if (datasourcesFile == null) {
            throw new IllegalArgumentException("datasourcesFile cannot be null");
        }
        if (appDir == null) {
            throw new IllegalArgumentException("appDir cannot be null");
        }
        if (keyManager == null) {
            throw new IllegalArgumentException("keyManager cannot be null");
        }

        this.datasourcesFile = datasourcesFile;
        this.appDir = appDir;
        this.keyManager = keyManager;

        this.decryptor = new MultiFormatDecryptor(appDir, keyManager);
        this.aesGcmService = EncryptionServiceFactory.getInstance(
                EncryptionServiceFactory.Algorithm.AES_256_GCM);
        this.metrics = new EncryptionMetrics();
        this.convertedDatasources = ConcurrentHashMap.newKeySet();

        logger.debug("DatasourcePasswordConverter initialized for file: {}", datasourcesFile);
    }

    /**
     * Decrypts and optionally converts a datasource password to AES-256-GCM format.
     *
     * <p>Processing flow:
     * <ol>
     *   <li>Extract password field from datasource config</li>
     *   <li>Decrypt password using appropriate format</li>
     *   <li>If in a legacy or nested format, convert and update file</li>
     *   <li>Return plaintext password</li>
     * </ol>
     *
     * @param datasourceId datasource identifier
     * @param datasourceConfig full datasource configuration string
     * @return plaintext password, or an empty string if the config is empty or has no password field
     * @throws IllegalArgumentException if datasourceId is null or empty
     * @throws EncryptionException if conversion fails
     */
    public String convertAndDecrypt(String datasourceId, String datasourceConfig) {
        return convertAndDecrypt(datasourceId, datasourceConfig, null);
    }

    /**
     * Decrypts and optionally converts a specific datasource password field.
     *
     * @param datasourceId datasource identifier
     * @param datasourceConfig full datasource configuration string
     * @param specificPasswordKey optional password field name (example `password`), or null to use first password-like field
     * @return plaintext password
     */
    public String convertAndDecrypt(String datasourceId, String datasourceConfig, String specificPasswordKey) {
        final String normalizedPasswordKey = normalizePasswordKey(specificPasswordKey);
        if (datasourceId == null || datasourceId.trim().isEmpty()) {
            throw new IllegalArgumentException("datasourceId cannot be null or empty");
        }
        // A blank config returns early and never touches the file.
        if (datasourceConfig == null || datasourceConfig.trim().isEmpty()) {
            logger.debug("Empty datasource config for {}, returning empty string", datasourceId);
            return "";
        }

        logger.debug("DatasourcePasswordConverter: Processing datasource '{}' for password key '{}'",
                datasourceId, normalizedPasswordKey != null ? normalizedPasswordKey : "first-match");
        logger.debug("DatasourcePasswordConverter: Pattern = {}", PASSWORD_PATTERN.pattern());

        PasswordFieldMatch passwordMatch = findPasswordField(datasourceConfig, normalizedPasswordKey);
        // The key is kept as written in the config (trimmed) and is later quoted into the
        // replacement pattern for the file line.
        String passwordKey = passwordMatch != null ? passwordMatch.getKey() : null;
        String encryptedPassword = passwordMatch != null ? passwordMatch.getValue() : null;

        // A missing field returns "" just as an empty config does, so callers cannot tell the two
        // apart.
        if (passwordKey == null) {
            logger.warn("DatasourcePasswordConverter: No password field matched for datasource '{}', requested key '{}'",
                    datasourceId, normalizedPasswordKey != null ? normalizedPasswordKey : "any");
            return "";
        }

        logger.debug("DatasourcePasswordConverter: Successfully matched password field '{}' for datasource '{}'",
                passwordKey, datasourceId);

        // Detect format
        EncryptionFormat format = decryptor.detectFormat(encryptedPassword);
        logger.debug("DatasourcePasswordConverter: Detected format '{}' for datasource '{}'", format, datasourceId);

        // Decrypt
        String decryptedPassword = decryptor.decrypt(encryptedPassword);
        logger.debug("DatasourcePasswordConverter: Decrypted credential for datasource '{}'", datasourceId);

        // Handle nested encryption (credential encrypted twice in different formats)
        EncryptionFormat innerFormat = decryptor.detectFormat(decryptedPassword);
        // Only one inner layer is removed. If the result of this second decrypt is still in an
        // encrypted format, it is returned as is.
        if (innerFormat != EncryptionFormat.PLAINTEXT) {
            logger.warn("DatasourcePasswordConverter: Detected NESTED encryption for datasource '{}': outer={}, inner={}",
                    datasourceId, format, innerFormat);
            logger.debug("DatasourcePasswordConverter: Decrypting inner {} layer", innerFormat);
            decryptedPassword = decryptor.decrypt(decryptedPassword);
            logger.debug("DatasourcePasswordConverter: Successfully decrypted nested credential");
        }

        // Check if conversion is needed (legacy outer format or nested encryption)
        boolean needsConversion = format == EncryptionFormat.BLOWFISH
                || format == EncryptionFormat.AES_128_CBC
                || innerFormat != EncryptionFormat.PLAINTEXT;

        // Check if already converted (idempotency)
        if (convertedDatasources.contains(datasourceId)) {
            logger.debug("Datasource {} already converted, skipping re-conversion", datasourceId);
            needsConversion = false;
        }

        // Conversion needs the file to exist. If it is missing, the decrypted value is returned
        // and the datasource is not recorded as converted.
        if (needsConversion && datasourcesFile.exists()) {
            logger.debug("Converting datasource {} password from {} to AES-256-GCM", datasourceId, format);
            long startTime = System.currentTimeMillis();

            try {
                // Re-encrypt with AES-256-GCM
                String password = keyManager.getPassword();
                String salt = keyManager.getSalt();
                String newEncrypted = aesGcmService.encrypt(decryptedPassword, password, salt);

                // Update file
                updateDatasourceFile(datasourceId, passwordKey, newEncrypted);

                // Track conversion
                convertedDatasources.add(datasourceId);

                // The measured time includes waiting for the file lock.
                long duration = System.currentTimeMillis() - startTime;
                metrics.recordSuccessfulConversion(duration);

                logger.debug("Successfully converted datasource {} password from {} to AES-256-GCM in {}ms",
                        datasourceId, format, duration);

            } catch (Exception e) {
                metrics.recordFailedConversion();
                // Any failure while encrypting or writing the file surfaces here. The decrypted
                // password is not returned in that case.
                throw new EncryptionException(
                        "Failed to convert datasource " + datasourceId + " password", e);
            }
        } else {
            logger.debug("Datasource {} password already in AES-256-GCM format or plaintext, no conversion needed",
                    datasourceId);
        }

        // Always return decrypted password
        return decryptedPassword;
    }

    /**
     * Encrypts a plaintext password using AES-256-GCM.
     *
     * <p>This method is useful for encrypting new passwords before adding them
     * to the datasources file.
     *
     * @param plaintextPassword plaintext password to encrypt
     * @return AES-256-GCM encrypted password, or an empty string if plaintextPassword is null or empty
     * @throws EncryptionException if encryption fails
     */
    public String encrypt(String plaintextPassword) {
        // Null and empty input both yield "" without calling the key manager.
        if (plaintextPassword == null || plaintextPassword.isEmpty()) {
            return "";
        }

        try {
            String password = keyManager.getPassword();
            String salt = keyManager.getSalt();
            return aesGcmService.encrypt(plaintextPassword, password, salt);

        } catch (Exception e) {
            throw new EncryptionException("Failed to encrypt password", e);
        }
    }

    /**
     * Updates the datasource file to replace the encrypted password.
     *
     * <p>This method:
     * <ol>
     *   <li>Acquires file lock to prevent concurrent writes</li>
     *   <li>Creates backup on first write</li>
     *   <li>Reads all lines into memory</li>
     *   <li>Updates the specific datasource line</li>
     *   <li>Writes to temporary file</li>
     *   <li>Atomically renames temp file to original</li>
     * </ol>
     *
     * <p>Preserves all comments and formatting in the original file.
     *
     * @param datasourceId datasource identifier
     * @param passwordKey password field name to replace
     * @param newEncrypted new encrypted password
     * @throws IOException if file operations fail
     */
    private void updateDatasourceFile(String datasourceId, String passwordKey, String newEncrypted) throws IOException {
        // Lock file for exclusive access
        File lockFile = new File(datasourcesFile.getParentFile(), datasourcesFile.getName() + ".lock");

        synchronized (FILE_LOCK) {

        // The lock sits on a separate ".lock" file rather than the datasources file itself,
        // because the datasources file is replaced by a rename. channel.lock() blocks until the
        // lock is granted. Try-with-resources releases the lock before the finally block deletes
        // the lock file.
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
             FileChannel channel = raf.getChannel();
             FileLock lock = channel.lock()) {

            logger.debug("Acquired file lock for datasources file");

            // Create backup on first write
            createBackupIfNeeded();

            // Read all lines
            List<String> lines = new ArrayList<>();
            // The whole file is held in memory and read with the platform default charset.
            try (BufferedReader reader = new BufferedReader(new FileReader(datasourcesFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }

            // Find and update the datasource line
            boolean found = false;
            // The id is quoted so regex metacharacters in it match literally. Group 1 is
            // everything after the first '='. Only the first matching line is considered, because
            // both branches leave the loop.
            Pattern linePattern = Pattern.compile(
                    "^\\s*" + Pattern.quote(datasourceId) + "\\s*=(.*)$");
            // Flexible password key matching (case-insensitive)
            Pattern passwordPattern = Pattern.compile(
                    "(?<![^,])(\\s*" + Pattern.quote(passwordKey) + ")\\s*=\\s*([^,]*)",
                    Pattern.CASE_INSENSITIVE);

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                Matcher lineMatcher = linePattern.matcher(line);

                if (lineMatcher.matches()) {
                    String config = lineMatcher.group(1);
                    Matcher passwordMatcher = passwordPattern.matcher(config);

                    if (passwordMatcher.find()) {
                        // Replace password value
                        String updatedConfig = passwordMatcher.replaceFirst("$1=" + Matcher.quoteReplacement(newEncrypted));

                        // The line is rebuilt from the id, so leading whitespace and any spaces
                        // between the id and the first '=' are lost. Everything after the '=' is
                        // kept.
                        String updatedLine = datasourceId + "=" + updatedConfig;
                        lines.set(i, updatedLine);
                        found = true;
                        logger.debug("Updated datasource {} in line {}", datasourceId, i);
                        break;
                    } else {
                        logger.debug("Password parameter '{}' not found in datasource {}, skipping update",
                                passwordKey, datasourceId);
                        // Returning here leaves the file untouched. The finally block still
                        // removes the lock file.
                        return;
                    }
                }
            }

            if (!found) {
                logger.warn("Datasource {} not found in file, skipping file update", datasourceId);
                return;
            }

            // Write to temporary file
            File tempFile = new File(datasourcesFile.getParentFile(),
                    datasourcesFile.getName() + ".tmp." + System.currentTimeMillis());

            // The temp file is placed in the same directory so the move below is a rename on one
            // file system. FileWriter uses the platform default charset, and newLine() writes the
            // platform separator, so line endings may change and a trailing newline is always
            // added.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile))) {
                for (String line : lines) {
                    writer.write(line);
                    writer.newLine();
                }
            }

            // Atomic rename
            Files.move(tempFile.toPath(), datasourcesFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

            logger.debug("Atomically updated datasources file, preserving comments and formatting");

        } catch (IOException e) {
            // The IOException is rethrown, and convertAndDecrypt wraps it in an
            // EncryptionException.
            logger.error("Failed to update datasources file", e);
            throw e;
        } finally {
            // Clean up lock file
            if (lockFile.exists()) {
                lockFile.delete();
            }
        }
        }
    }

    /**
     * Creates a backup of the datasources file (once per converter instance).
     *
     * @throws IOException if backup creation fails
     */
    private void createBackupIfNeeded() throws IOException {
        // Double-checked locking relies on backupCreated being volatile. An existing ".backup"
        // file is never overwritten, so it keeps the oldest copy taken. The backup is made under
        // the file lock and before the file is read.
        if (!backupCreated) {
            synchronized (this) {
                if (!backupCreated) {
                    File backupFile = new File(datasourcesFile.getParentFile(),
                            datasourcesFile.getName() + ".backup");

                    if (!backupFile.exists()) {
                        Files.copy(datasourcesFile.toPath(), backupFile.toPath());
                        logger.debug("Created backup file: {}", backupFile.getAbsolutePath());
                    } else {
                        logger.debug("Backup file already exists: {}", backupFile.getAbsolutePath());
                    }

                    backupCreated = true;
                }
            }
        }
    }

    /**
     * Resets the internal conversion tracking data.
     * <p>
     * It clears the set of converted datasources and resets the backup creation flag,
     * allowing conversions and backups to be performed again.
     * </p>
     */
    @Deprecated
    void resetConversionTracking() {
        // After clearing, the next call converts legacy passwords again. A new backup is not
        // written if a ".backup" file already exists.
        convertedDatasources.clear();
        backupCreated = false;
    }

    /**
     * Returns the set of converted datasource IDs.
     *
     * <p>Useful for monitoring and statistics.
     *
     * @return unmodifiable set of converted datasource IDs
     */
    public Set<String> getConvertedDatasources() {
        // This is a read-only live view, so later conversions show up in it.
        return Collections.unmodifiableSet(convertedDatasources);
    }

    /**
     * Gets conversion metrics.
     *
     * @return encryption metrics
     */
    public EncryptionMetrics getMetrics() {
        return metrics;
    }

    /**
     * Gets the original datasources file path.
     *
     * @return datasources file
     */
    public File getDatasourcesFile() {
        return datasourcesFile;
    }

    /**
     * Regex matches are checked in config order and the first acceptable one wins. The parsed-map
     * fallback runs only when a specific key was requested and no regex match had that name.
     * Returns null when nothing matches.
     */
    private PasswordFieldMatch findPasswordField(String datasourceConfig, String specificPasswordKey) {
        Matcher matcher = PASSWORD_PATTERN.matcher(datasourceConfig);

        while (matcher.find()) {
            String foundKey = normalizePasswordKey(matcher.group(1));
            logger.debug("DatasourcePasswordConverter: Found password field '{}' in config", foundKey);

            if (specificPasswordKey == null || foundKey.equalsIgnoreCase(specificPasswordKey)) {
                logger.debug("DatasourcePasswordConverter: Matched! Using field '{}'", foundKey);
                // The value is trimmed and may be an empty string.
                return new PasswordFieldMatch(foundKey, matcher.group(2).trim());
            }

            logger.debug("DatasourcePasswordConverter: Skipping '{}' - looking for '{}'", foundKey, specificPasswordKey);
        }

        if (specificPasswordKey == null) {
            return null;
        }

        String[] configParts = datasourceConfig.split(",");
        Map<String, String> parsedConfig = StringUtils.parseToMap(configParts, 1, true);
        for (Map.Entry<String, String> entry : parsedConfig.entrySet()) {
            String foundKey = normalizePasswordKey(entry.getKey());
            if (foundKey.equalsIgnoreCase(specificPasswordKey)) {
                String value = entry.getValue();
                logger.debug("DatasourcePasswordConverter: Recovered password field '{}' using parsed config fallback", foundKey);
                // A null parsed value becomes "" so callers never receive a null value.
                return new PasswordFieldMatch(foundKey, value == null ? "" : value.trim());
            }
        }

        return null;
    }

    /**
     * Only trims, so "" stays "" rather than null and is then treated as a requested key.
     */
    private String normalizePasswordKey(String passwordKey) {
        return passwordKey == null ? null : passwordKey.trim();
    }

    private static final class PasswordFieldMatch {
        private final String key;
        private final String value;

        private PasswordFieldMatch(String key, String value) {
            this.key = key;
            this.value = value;
        }

        private String getKey() {
            return key;
        }

        private String getValue() {
            return value;
        }
    }
}
