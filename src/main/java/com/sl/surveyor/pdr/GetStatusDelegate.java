/*
 * Builds a JSON status snapshot of the running application for callers of getResponse. Most values
 * are read through the injected AppProxy, while JVM uptime comes from the runtime MXBean, the log
 * level from log4j, license details from Licensing and the messaging role from the global Config.
 * Each getResponse call assembles a fresh JSONObject, and the only state kept between calls is the
 * error-message list, which getResponse clears first and getErrorMessages exposes read-only.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseEntitlements;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.surveyor.utils.Licensing;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pure delegate that does the app status gathering
 */
public class GetStatusDelegate {
    private static final Logger logger = LoggerFactory.getLogger(GetStatusDelegate.class);

    /**
     * Used to turn the time-zone offset in milliseconds into whole hours.
     */
    private static final long HOUR_IN_MS = 1000 * 60 * 60;

    /**
     * Reset at the start of every getResponse call and handed out only as an unmodifiable view.
     */
    private final List<String> errorMessages = new ArrayList<>();
    private final AppProxy appProxy;

    public GetStatusDelegate(AppProxy appProxy) {
        this.appProxy = appProxy;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions", "unused"})
    public JSONObject getResponse() {

        // Clearing first keeps entries from an earlier call out of this response's error list.
        errorMessages.clear();

        JSONObject status = new JSONObject();

        // get the number of running jobs
        int runningJobs = appProxy.getCurrentViewExecutions().size();
        status.put("runningJobs", runningJobs);

        // overall uptime of jvm
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        // Integer division truncates, so 59,999 ms of JVM uptime is reported as 59 seconds.
        status.put("uptimeJvmSecs", uptime / 1000);

        // uptime since startup
        status.put("uptimeAppSecs", (System.currentTimeMillis() - appProxy.getStartupTime()) / 1000);

        // data sources
        JSONArray dataSourceArray = new JSONArray();
        dataSourceArray.addAll(getDataSources());
        status.put("dataSources", dataSourceArray);

        // is leader?
        boolean isLeader = appProxy.isLeader();
        status.put("leader", isLeader);

        // DSs
        JSONArray dasInstanceArray = new JSONArray();
        dasInstanceArray.addAll(appProxy.getDataServiceInstances());
        status.put("dasInstances", dasInstanceArray);

        // app-mode-manager, mode
        String appMode = appProxy.getAppMode();
        status.put("appMode", appMode);

        // num-groups, reported as two less than the group count
        int numberOfGroups = appProxy.getGroupsCount();
        // A raw group count of 5 is reported as 3, and a count below 2 produces a negative value.
        numberOfGroups -= 2;
        status.put("numGroups", numberOfGroups);

        // modules -- get the modules and build the expected array
        Collection<Module> moduleCollection = appProxy.getData().getModules().values();
        JSONArray moduleArray = new JSONArray();
        // Active module names come first, then inactive ones are appended, with no de-duplication
        // between the two sources.
        for (Module module : moduleCollection) {
            moduleArray.add(module.getName());
        }
        for (String inactiveModule : appProxy.getData().getInactiveModules()) {
            moduleArray.add(inactiveModule);
        }

        status.put("modules", moduleArray);

        // log level
        org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getLogger("com.sl.surveyor");
        // log4j returns only a level set directly on this logger, so an inherited level yields
        // null and is reported as UNAVAILABLE.
        Level level = rootLogger == null ? null : rootLogger.getLevel();
        status.put("logLevel", level == null ? "UNAVAILABLE" : level.toString());

        // num-objects
        int objectCount = appProxy.getNumberOfObjects();
        status.put("numObjects", objectCount);

        // num-views
        int totalNumberOfView = appProxy.getViewsTotalViewCount();
        status.put("numViews", totalNumberOfView);

        // license
        String license = Licensing.getLicenseForDisplay();
        status.put("license", license);

        // entitlement metadata
        LicenseEntitlements entitlements = Licensing.getEntitlements();
        // Both the edition's constant name and its display name are sent, and capabilities are
        // listed by constant name in the entitlement collection's iteration order.
        status.put("licenseEdition", entitlements.getEdition().name());
        status.put("licenseEditionDisplayName", entitlements.getEdition().getDisplayName());
        status.put("licenseGeneration", entitlements.getGeneration());
        JSONArray capabilityArray = new JSONArray();
        for (LicenseCapability capability : entitlements.getCapabilities()) {
            capabilityArray.add(capability.name());
        }
        status.put("licenseCapabilities", capabilityArray);

        // admin url
        String adminUrl = appProxy.getInstallAdminUrl();
        status.put("adminUrl", adminUrl);

        // dashboards url
        String dashboardUrl = appProxy.getDashboardUrl();
        status.put("dashboardsUrl", dashboardUrl);

        //get timezone offset from GMT
        TimeZone timezone = Calendar.getInstance().getTimeZone();

        // The gmtOffset below uses the offset at the current instant, so it includes daylight
        // saving, and long division truncates partial hours: an offset of 19,800,000 ms (5.5 h) is
        // reported as 5.
        status.put("timeZone", timezone.getID());

        //get offset and convert from milliseconds to hours
        status.put("gmtOffset", timezone.getOffset(System.currentTimeMillis())/HOUR_IN_MS);

        // The secondary messaging flag is read from the global configuration rather than through
        // AppProxy.
        Config currentConfiguration = App.getConfig();
        boolean isSecondary = currentConfiguration.isMessagingSecondary();

        status.put("isSecondary", isSecondary);

        return status;
    }

    /**
     * Describes each configured data source as JSON. May be empty if there are no data sources.
     */
    @SuppressWarnings("rawtypes")
    private List<JSONObject> getDataSources() {
        // Builds one JSON object per data source, in the iteration order of the datasource map's
        // values.
        List<JSONObject> dataSourceList = new ArrayList<>();
        for (Datasource ds : appProxy.getData().getDatasources().values()) {
            dataSourceList.add(JSONUtils.createJsonFor(ds));
        }
        return dataSourceList;
    }

    public List<String> getErrorMessages() {
        // Callers get a read-only view of the live list, so later getResponse calls change what it
        // shows.
        return Collections.unmodifiableList(errorMessages);
    }

}
