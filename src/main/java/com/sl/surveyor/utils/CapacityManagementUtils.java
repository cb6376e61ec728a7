/*
 * Queues notifications to a capacity Plans API and sends them from a periodic task. The notify
 * methods check licensing, schedule a fixed-rate task the first time they get through, and set
 * pending flags. The task clears each flag atomically, gets an OAuth client-credentials token with
 * the clientId and clientSecret stored on the configured metrics datasource, and posts a
 * job-execute request. Several notify calls between runs collapse into one request per job.
 * Request failures are logged and not rethrown.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.pdr.SurveyorDataService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CapacityManagementUtils {

	private static final Logger logger = Logger.getLogger(CapacityManagementUtils.class);

	private static final String CAPACITY_PLANS_SCOPE = "capacityplansapi.read_access";

	/**
	 * Set once and never reset, so at most one periodic task is scheduled while the class stays
	 * loaded.
	 */
	private static final AtomicBoolean isScheduled = new AtomicBoolean(false);

	/**
	 * Pending flags shared between the notify methods and the scheduled task.
	 */
	private static final AtomicBoolean sendSystemInventoryNotification = new AtomicBoolean(false);
	private static final AtomicBoolean sendIntervalSizeNotification = new AtomicBoolean(false);

	public static void notifyPlansApiOfDatasourceChange() {
		if (!LicenseExecutionAuthorization.hasCapability(LicenseCapability.VIEW_API_EXECUTE)) {
			logger.debug("System inventory notification skipped because View API access is not licensed.");
			return;
		}
		if (! ensureSchedule()) {
			return;
		}
		sendSystemInventoryNotification.set(true);
		if (Licensing.hasCapability(LicenseCapability.CAPACITY_PLANNING)) {
			// The interval-size job is queued only when capacity planning is licensed at notify
			// time.
			sendIntervalSizeNotification.set(true);
		}
	}

	public static void notifyPlansApiOfLicenseChange() {
		if (!Licensing.hasCapability(LicenseCapability.VIEW_API_EXECUTE)) {
			logger.debug("System inventory notification skipped because View API access is not licensed.");
			return;
		}
		if (! ensureSchedule()) {
			return;
		}
		sendSystemInventoryNotification.set(true);
	}

	/**
	 * Returns false only when no scheduling service exists yet; a later call can still schedule
	 * once it appears. compareAndSet lets only one of several concurrent callers run
	 * setupSchedule.
	 */
	private static boolean ensureSchedule() {
		// Ensure schedulingService is initialized and the schedule is set up
		if (isScheduled.get()) {
			return true;
		}
		if (App.getSchedulingService() == null) {
			logger.warn("System inventory notification skipped because the scheduling service is unavailable.");
			return false;
		}
		if (isScheduled.compareAndSet(false, true)) {
			setupSchedule();
		}
		return true;
	}

	private static void setupSchedule() {
		// Both configured values are read as seconds, matching the TimeUnit given below.
		long initialDelay = App.getConfig().getCapacityManagementApiNotificationDelay();
		long period = App.getConfig().getCapacityManagementApiNotificationPeriod();
		App.getSchedulingService().scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				sendApiNotification();
			}
		}, initialDelay, period, TimeUnit.SECONDS);
	}

	private static void sendApiNotification() {
		// Checked before any flag is cleared, so pending notifications stay queued until the
		// license allows them.
		if (!Licensing.hasCapability(LicenseCapability.VIEW_API_EXECUTE)) {
			logger.debug("System inventory notification deferred because View API access is not licensed.");
			return;
		}

		// Reading and clearing in one step means a notify that arrives during this run sets the
		// flag again for the next run.
		boolean sendSystemInventory = sendSystemInventoryNotification.compareAndSet(true, false);
		boolean sendIntervalSize = sendIntervalSizeNotification.compareAndSet(true, false);

		if (!sendSystemInventory && !sendIntervalSize) {
			logger.debug("API notification skipped - no pending notifications.");
			return;
		}

		logger.debug("Starting API notification process...");
		if (sendSystemInventory) {
			try {
				logger.debug("Executing GetSystemList job...");
				postPlansApiJobsExecute("GetSystemList", LicenseCapability.VIEW_API_EXECUTE);
				logger.info("GetSystemList job notification completed.");
			} catch (Exception e) {
				logger.error("Unable to notify the Plans API that a system list update is required.", e);
			}
		}
		// Capacity planning is checked again at send time; if it is no longer licensed, the
		// cleared flag drops that request.
		if (sendIntervalSize && Licensing.hasCapability(LicenseCapability.CAPACITY_PLANNING)) {
			try {
				logger.debug("Executing PopulateIntervalSizeCache job...");
				postPlansApiJobsExecute("PopulateIntervalSizeCache", LicenseCapability.CAPACITY_PLANNING);
				logger.info("PopulateIntervalSizeCache job notification completed.");
			} catch (Exception e) {
				logger.error("Unable to notify the Plans API that a point size update is required.", e);
			}
		} else if (sendIntervalSize) {
			logger.debug("PopulateIntervalSizeCache notification skipped because Capacity Planning is not licensed.");
		}

		logger.debug("API notification process completed.");
	}

	/**
	 * Posts "{}" to plansUrl + "/api/plans/jobs/" + jobName + "/Execute". A null, blank or
	 * unparseable response yields an empty JSONObject.
	 */
	private static JSONObject postPlansApiJobsExecute(String jobName, LicenseCapability requiredCapability) {
		requirePlansOutboundAccess(requiredCapability);
		String url = getCapacityManagementApiPlansUrl() + "/api/plans/jobs/" + jobName + "/Execute";
		String body = "{}";
		logger.debug("Sending API request for job: " + jobName + " to URL: " + url);

		String response = postHttp(url, body, requiredCapability);
		if (response == null) {
			logger.error("Received null response from API for job: " + jobName + " at URL: " + url);
			return new JSONObject();
		}

		if (response.trim().isEmpty()) {
			logger.error("Received empty response from API for job: " + jobName + " at URL: " + url);
			return new JSONObject();
		}

		logger.debug("Received response for job " + jobName + " (length: " + response.length() + "; body omitted)");

		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse = (JSONObject) new JSONParser().parse(response);
		} catch (ParseException e) {
			logger.error("Failed to parse JSON response for job: " + jobName + " at URL: " + url +
					" Response length: " + response.length() + " Parse position: " + e.getPosition() + "; body omitted.");
		}

		return jsonResponse;
	}

	/**
	 * Gets a bearer token from adminUrl + "/connect/token" and posts body with it. Missing
	 * credentials, a missing token or a request error each return "". UnlicensedException is
	 * rethrown, and sendApiNotification's catch logs it.
	 */
	private static String postHttp(String url, String body, LicenseCapability requiredCapability) {
		requirePlansOutboundAccess(requiredCapability);
		String strUrl = getCapacityManagementApiAdminUrl() + "/connect/token";
		logger.trace("Admin URL: " + strUrl);
		logger.debug("Attempting to get access token from: " + strUrl);

		OAuthClientCredentials credentials = getMetricsApiCredentials();
		if (credentials == null) {
			logger.error("OAuth client credentials are not configured on the VCM Metrics API datasource.");
			return "";
		}

		TokenRequest tokenRequest = new TokenRequest(strUrl, "client_credentials",
															credentials.clientId,
															credentials.clientSecret,
															CAPACITY_PLANS_SCOPE);
		String accessToken = tokenRequest.getAccessToken();
		String response = "";

		if (accessToken == null) {
			logger.error("Failed to obtain an access token from " + strUrl + ".");
			logger.error("Cannot proceed with API call to: " + url);
			return response;
		}

		logger.debug("Successfully obtained access token for API call to: " + url);
		HashMap<String, String> properties = new HashMap<>();
		properties.put("Content-Type", "application/json");
		properties.put("Accept", "application/json");
		properties.put("Authorization", "Bearer " + accessToken);
		try {
			response = RequestHandler.doPost(false, body, url, properties, requiredCapability);
			logger.trace("POST response received (length: " + (response == null ? 0 : response.length()) + "; body omitted)");

			// Validate response before returning
			if (response == null) {
				logger.warn("RequestHandler.doPost returned null for URL: " + url);
				response = "";
			} else if (response.trim().isEmpty()) {
				logger.warn("RequestHandler.doPost returned empty response for URL: " + url);
			}
		} catch (UnlicensedException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Exception occurred while making POST request to " + url + ": " + e.getMessage(), e);
			response = ""; // Return empty string instead of null
		}

		return response;
	}

	/**
	 * Called at both request entry points so the capability is checked again before each outbound
	 * call.
	 */
	static void requirePlansOutboundAccess(LicenseCapability requiredCapability) {
		Licensing.requireCapability(requiredCapability);
	}

	static void requireSharedSystemInventoryOutboundAccess() {
		requirePlansOutboundAccess(LicenseCapability.VIEW_API_EXECUTE);
	}

	static void requireCapacityPlansOutboundAccess() {
		requirePlansOutboundAccess(LicenseCapability.CAPACITY_PLANNING);
	}

	private static OAuthClientCredentials getMetricsApiCredentials() {
		if (App.getData() == null || App.getConfig() == null) {
			return null;
		}
		Datasource datasource = App.getData().getDatasourceByName(
				App.getConfig().getVcmMetricsApiDatasourceName());
		return datasource == null ? null : getMetricsApiCredentials(datasource.getProperties());
	}

	/**
	 * Both values must be non-blank strings; {"clientId":"a","clientSecret":" "} or a non-string
	 * value gives null.
	 */
	static OAuthClientCredentials getMetricsApiCredentials(Map<String, Object> properties) {
		if (properties == null) {
			return null;
		}
		String clientId = getNonEmptyString(properties.get("clientId"));
		String clientSecret = getNonEmptyString(properties.get("clientSecret"));
		return (clientId != null && clientSecret != null) ? new OAuthClientCredentials(clientId, clientSecret) : null;
	}

	private static String getNonEmptyString(Object value) {
		// Returns the original untrimmed string when it has non-whitespace content.
		return (value instanceof String && !((String) value).trim().isEmpty()) ? (String) value : null;
	}

	static final class OAuthClientCredentials {
		final String clientId;
		final String clientSecret;

		OAuthClientCredentials(String clientId, String clientSecret) {
			this.clientId = clientId;
			this.clientSecret = clientSecret;
		}
	}

	private static String getCapacityManagementApiPlansUrl() {
		return App.getConfig().getCapacityManagementApiPlansUrl();
	}

	private static String getCapacityManagementApiAdminUrl() {
		return App.getConfig().getCapacityManagementApiAdminUrl();
	}

	/**
	 * Reports false when no data service is available yet.
	 */
	public static boolean isLeader() {

		SurveyorDataService dataService = App.getDataService();
		return dataService != null && dataService.isLeader();
	}

	public static boolean isBrokerConnected() {
		SurveyorDataService ds = App.getDataService();
		if( ds == null) {
			return false;
		}	
		return ds.isConnected();
	}

	public static Logger getLogger() {
		return logger;
	}
}
