/*
 * Serves two license-management data-service requests: installing a license key, and reporting the
 * count-based license limit next to the current system count. handles decides whether a request
 * belongs here, execute rechecks that and dispatches on the view, and each branch validates the
 * exact parameter set before doing any work. License work goes through the LicenseOperations
 * interface and the post-install notification through LicenseUpdateNotifier, whose default
 * implementations call App, Licensing and CapacityManagementUtils. Results come back as a
 * single-row TableData named Result.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.utils.CapacityManagementUtils;
import com.sl.surveyor.utils.License;
import com.sl.surveyor.utils.Licensing;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Pure data-service delegate for DAS Retrieval Script license requests.
 * <p>
 * The delegate accepts only requests with exactly the expected parameters and
 * reports invalid requests with the "INVALID_REQUEST" error code.
 */
public final class LicenseDataServiceDelegate {
    private static final Logger logger = Logger.getLogger(LicenseDataServiceDelegate.class);

    static final String CATEGORY = "DAS Retrieval Scripts";
    static final String LICENSE_KEY_COUNT = "License Key Count";
    static final String SET_LICENSE = "Set License";

    private final LicenseOperations operations;
    private final LicenseUpdateNotifier licenseUpdateNotifier;

    public LicenseDataServiceDelegate() {
        this(new AppLicenseOperations(), new AppLicenseUpdateNotifier());
    }

    LicenseDataServiceDelegate(LicenseOperations operations) {
        this(operations, new AppLicenseUpdateNotifier());
    }

    LicenseDataServiceDelegate(LicenseUpdateNotifier licenseUpdateNotifier) {
        this(new AppLicenseOperations(), licenseUpdateNotifier);
    }

    /**
     * All other constructors funnel here, so a null collaborator fails at construction with
     * IllegalArgumentException rather than later during a request.
     */
    LicenseDataServiceDelegate(LicenseOperations operations, LicenseUpdateNotifier licenseUpdateNotifier) {
        if (operations == null) {
            throw new IllegalArgumentException("License operations are required");
        }

        if (licenseUpdateNotifier == null) {
            throw new IllegalArgumentException("License update notifier is required");
        }

        this.operations = operations;
        this.licenseUpdateNotifier = licenseUpdateNotifier;
    }

    boolean handles(JSONObject requestParams) {
        // A request carrying a functions key is never claimed, even if its category and view
        // match.
        if (requestParams == null || requestParams.containsKey("functions")) {
            return false;
        }

        return CATEGORY.equals(requestParams.get("category")) && (SET_LICENSE.equals(requestParams.get("view"))
                || LICENSE_KEY_COUNT.equals(requestParams.get("view")));
    }

    TableData execute(JSONObject requestParams) throws DataServiceException {
        if (!handles(requestParams)) {
            throw new DataServiceException("INVALID_REQUEST", "Unsupported license-management request.");
        }

        // handles has already limited the view to the two known names, so anything other than Set
        // License is the key-count view.
        if (SET_LICENSE.equals(requestParams.get("view"))) {
            return setLicense(requestParams);
        }

        return getLicenseKeyCount(requestParams);
    }

    private TableData setLicense(JSONObject requestParams) throws DataServiceException {
        // Validation order: the top-level keys must be exactly category, view and inputs, then
        // inputs must be an object holding only a string license.
        requireExactParameters(requestParams, "category", "view", "inputs");

        Object inputValue = requestParams.get("inputs");
        if (!(inputValue instanceof JSONObject)) {
            throw invalid("'execute-script' requires the requestParam 'inputs' to be an object.");
        }

        JSONObject inputs = (JSONObject) inputValue;
        if (inputs.size() != 1 || !inputs.containsKey("license")) {
            throw invalid("'Set License' requires only the input 'license'.");
        }

        Object keyValue = inputs.get("license");
        if (!(keyValue instanceof String)) {
            throw invalid("'Set License' requires the input 'license' to be a string.");
        }

        Date expires = null;
        String status;
        // Any exception from install becomes the Status text with Expires left null, so a failed
        // install still returns a row instead of throwing; the status is null if the exception has
        // no message.
        try {
            expires = operations.install((String) keyValue);
            status = "License installed successfully.";

            // A failing notification is only logged, so the row still reports a successful install
            // with its expiry.
            try {
                licenseUpdateNotifier.notifySharedSystemInventory();
            } catch (RuntimeException e) {
                logger.error("License installed, but the shared system inventory notification could not be queued.", e);
            }
        } catch (Exception e) {
            status = e.getMessage();
        }

        TableData result = new TableData("Result");
        result.addColumn("Status", String.class);
        result.addColumn("Expires", Date.class);
        // Expiry is sent as epoch milliseconds, or null when install failed or no license was read
        // back.
        result.addRow(Arrays.asList((Serializable) status, (Serializable) (expires == null ? null : expires.getTime())));

        return result;
    }

    private TableData getLicenseKeyCount(JSONObject requestParams) throws DataServiceException {
        requireExactParameters(requestParams, "category", "view");

        TableData result = new TableData("Result");
        result.addColumn("Limit", Integer.class);
        result.addColumn("Count", Integer.class);
        // Each call reads the limit and the count fresh from the operations, in that column order.
        result.addRow(Arrays.asList(operations.getCountBasedLimit(), operations.getSystemCount()));

        return result;
    }

    private static void requireExactParameters(JSONObject requestParams, String... expectedParameters)
            throws DataServiceException {
        // Size is checked before key presence: {category, view, inputs, extra} has size 4 against
        // 3 expected and fails here, while equal size with every expected key present means the
        // key set matches exactly.
        if (requestParams.size() != expectedParameters.length) {
            throw invalid("The license-management request contains unsupported request parameters.");
        }

        for (String expectedParameter : expectedParameters) {
            if (!requestParams.containsKey(expectedParameter)) {
                throw invalid("The license-management request is missing requestParam: " + expectedParameter);
            }
        }
    }

    private static DataServiceException invalid(String message) {
        return new DataServiceException("INVALID_REQUEST", message);
    }

    private static final class AppLicenseOperations implements LicenseOperations {
        @Override
        public Date install(String key) throws Exception {
            // Installs on the configured port, then reads the expiry back from Licensing, giving
            // null if no license is present afterwards.
            App.install(key, App.getConfig().getPort());

            License license = Licensing.getLicense();
            return license == null ? null : license.getExpires();
        }

        @Override
        public int getCountBasedLimit() {
            return Licensing.getCountBasedLimit();
        }

        @Override
        public int getSystemCount() {
            return Licensing.getSystemCount();
        }
    }

    private static final class AppLicenseUpdateNotifier implements LicenseUpdateNotifier {
        @Override
        public void notifySharedSystemInventory() {
            CapacityManagementUtils.notifyPlansApiOfLicenseChange();
        }
    }

    /**
     * Abstracts license installation and the count queries so the delegate can be constructed with
     * other implementations.
     */
    interface LicenseOperations {
        Date install(String key) throws Exception;

        int getCountBasedLimit();

        int getSystemCount();
    }

    /**
     * Called once after each successful install.
     */
    interface LicenseUpdateNotifier {
        void notifySharedSystemInventory();
    }
}
