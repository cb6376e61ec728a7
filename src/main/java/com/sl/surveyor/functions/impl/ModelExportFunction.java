/*
 * Builds a performance-model export for one /system object over one interval and returns it as
 * JSON text or as HTML that links to a written .abr file. evaluateEx first checks that the
 * object's datasources come from a module whose system type has the /Model/Agent_Interval metric
 * and that one of them has data in the interval. It then reads configuration and fills a nested
 * LinkedHashMap through the build* helpers, picking the branch by platform type: VMware host, IBM
 * LPAR (partition or host), or a plain OS. It serializes that map, re-parses it and validates it
 * per sysType. The helpers share instance fields, so evaluateEx must set intervalInSec and
 * systemSvrCnt before it builds any section that reads them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor limits the object property to system objects. getProperties hides the text-only
 * property from the property list, but evaluateEx still reads it to choose between a Text result
 * and an Html result. The fields below carry state from one evaluation into the next call of
 * getRuntimeRequirements.
 */
public class ModelExportFunction extends SimpleFunction {
  private static final Logger logger = LoggerFactory.getLogger(ModelExportFunction.class);
  public static final String NAME = "model-export";
  public static final String OBJECT = "object";
  public static final String INTERVAL = "interval";
  public static final String BASE_DATE = "baseDate";
  public static final String TEXT_ONLY = "text-only";
  public static final String WORKLOADSET = "workload-set";
  /**
   * Sentinel workload-set value. When it is selected, no workload_definition sections are built,
   * no existence check is made against the discovered sets, and the .abr file name carries no
   * workload-set part.
   */
  public static final String DISCOVER = "<NONE>";

  /**
   * Shared working state: evaluateEx and buildLpar write these, and the section builders read
   * them, so they hold values from the last evaluation until overwritten; systemSvrCnt is reset
   * to -1 at the start of each evaluation.
   */
  private double intervalInSec = 0;
  private int systemSvrCnt = -1;

  /**
   * Replaced on each evaluation with the sets that dl.discoverWorkloadSets reports.
   * getRuntimeRequirements reads it to fill the workload-set options, so before the first
   * evaluation only DISCOVER is offered.
   */
  Set<String> possibleWorkloadSets = new HashSet<>();
  /**
   * Recreated empty at the start of each evaluation. createOutput prints every entry followed by
   * <BR/> in the HTML body, between the download link and the chart.
   */
  List<String> msgs;
  /**
   * Captured at the start of evaluateEx. The build helpers call vl.error for messages the user
   * sees, so they may only run after evaluateEx has assigned it.
   */
  private ViewLogger vl;

  public ModelExportFunction(List<Function> inputs, Map<String, PropertyDef> props,
      FunctionDef def) {
    super(inputs, props, def);
    // Restricts the object property to ObjectType.SYSTEM, which matches the /system check that
    // evaluateEx performs at run time.
    getProperty(OBJECT).setObjectType(ObjectType.SYSTEM);
  }


  @Override
  public String getName() {
    return NAME;
  }


  @Override
  public Map<String, PropertyDef> getProperties() {
    // Copies the parent map before removing text-only, so the map returned by
    // super.getProperties() keeps the entry.
    Map<String, PropertyDef> ret = new HashMap<>(super.getProperties());
    ret.remove(TEXT_ONLY);
    return ret;
  }


  @Override
  public Data evaluateEx(Map context) throws EvaluationException {
    // The capability check runs before anything is read from the data layer.
    ViewCapabilityPolicy.requireFunctionExecution(this, context);
    logger.trace("***** BEGIN: model-export *****");
    DataLayer dl = App.getData();
    // Only for /system objects
    if (dl.getObjectTypes().get(ObjectType.SYSTEM.getName()) == null) {
      throw new EvaluationException(this,
          "The function " + getName() + " requires /system types");
    }
    // Whether each property was fixed by the author, not supplied at run time. Only preset
    // properties are repeated as attributes in the HTML chart's get-data elements.
    boolean isObjectPreset = getProperty(OBJECT).isPreset();
    boolean isIntervalPreset = getProperty(INTERVAL).isPreset();
    boolean isSummTypePreset = getProperty("summary-type").isPreset();
    AnObject system = getPropAnObject(OBJECT, context);
    Interval ivl = getPropInterval(INTERVAL, BASE_DATE, context);
    // true selects JSON text output and false selects HTML. Every error message below is built in
    // a plain form or a <pre>/<BR> form depending on this flag.
    boolean isJsonOutput = (Boolean) getPropertyValue(TEXT_ONLY);
    boolean isHtmlOutput = !isJsonOutput;

    String summaryValue = getPropString("summary-type", context);
    Map<String, Object> queryProps = new HashMap<>();
    Map<String, Object> sysConfig = new HashMap<>();
    /** most of model data comes from the /Model metrics. */
    Metric rawData = getMetric("/Model/All System Metrics");
    // The later casts ((Text) ret) and ((Html) ret) depend on this choice, and the HTML chart path
    // may replace ret with a different Html instance.
    Data ret = null;
    if (isJsonOutput) {
      ret = new Text("model");
    } else {
      ret = new Html("model");
    }

    // Resets the per-evaluation state. systemSvrCnt -1 means the server count is not known yet,
    // and it stays -1 if no platform-specific metric supplies a value.
    msgs = new ArrayList<String>();
    vl = getViewLogger();
    systemSvrCnt = -1;
    TableData td = null;

    // Any Exception thrown in this block ends up in the catch at the bottom. For JSON it is
    // rethrown as an EvaluationException with "Model for <system>. " in front of the message. For
    // HTML the message is escaped and shown as the page body.
    try {
      Set<String> supportModules = new HashSet<>();
      // Having the /Model/Agent_Interval metric for the SYSTEM type marks a module as able to
      // export models. Names are lower-cased so they compare equal to the datasource module names
      // below.
      for (Module module : App.getData().getModules().values()) {
        if (module.supports(ObjectType.SYSTEM, "/Model/Agent_Interval")) {
          supportModules.add(module.getName().toLowerCase());
        }
      }

      vl.debug("Supported Modules: " + supportModules);

      if (supportModules.size() <= 0) {
        String message = "No module is supported for model-export function.";
        vl.error(message, this);
        throw new Exception(message);
      }

      // Collect errors and only print error when there is no valid module.
      String moduleError = null;
      Set<String> validModules = new HashSet<>();
      // The prefix test is case-sensitive while the host test is not. For example "vmware_vm" is
      // rejected, "vmware_host" and "VMWARE_HOST" pass, and "VMware_vm" does not start with
      // "vmware_" and passes this check.
      String platformType = system.getPlatform().getName();
      if (platformType.startsWith("vmware_") && !platformType.equalsIgnoreCase("vmware_host")) {
        vl.error("For Vmware, only host system is supported to model.", this);
        String message = "";
        if (isJsonOutput) {
          message = "For Vmware, only host system is supported to model. The system, "
              + system.getName() + ", is not VMware host.";
        } else {
          message = "<pre>For Vmware, only host system is supported to model.<BR>The system, "
              + system.getName() + ", is not VMware host.</pre>";
        }

        throw new Exception(message);
      }
      // Get this info from DataSources
      Datasource validDatasource = null;
      String moduleStr = "";
      // The datasource property is split on commas with no trimming, and each piece must equal a
      // datasource name exactly. For example "ds1, ds2" yields " ds2", which matches no
      // datasource.
      for (String dsName : ((String) system.getProperty("datasource")).split(",")) {
        for (Datasource ds : dl.getDatasources().values()) {
          if (dsName.equals(ds.getName())) {
            String moduleName = ds.getType().getModule().getName().toLowerCase();
            // Each supported match clears any earlier module error and records its module.
            // moduleStr and validDatasource are overwritten by later matches, so the last matching
            // datasource name decides the module used for the Tivoli and summary-type checks.
            if (supportModules.contains(moduleName)) {
              moduleError = null;
              validModules.add(moduleName);
              moduleStr = moduleName;
              // A datasource counts as valid only when its interval overlaps the requested one.
              // Once validDatasource is set it is never cleared by a later non-overlapping
              // datasource.
              if (ds.getInterval().intersection(ivl) != null) {
                validDatasource = ds;
              }
            } else {
              // For an unsupported module the message is kept rather than thrown, because a later
              // datasource name may come from a supported module and clear it.
              vl.error("The system " + system + " comes from the datasource '" + dsName
                  + "' from the module " + moduleName + ".<BR>"
                  + "Please select the system from supported modules.", this);
              String message = "";
              if (isJsonOutput) {
                message = "The system " + system + " comes from the datasource '" + dsName
                    + "' from the module " + moduleName
                    + ". Please select the system from supported modules.";
              } else {
                message = "<pre>The system " + system + " comes from the datasource '" + dsName
                    + "' from the module " + moduleName + ".<BR>"
                    + "Please select the system from supported modules.</pre>";
              }
              moduleError = message;
            }
            // Stops at the first datasource whose name matches, so duplicate names in the data
            // layer are not all examined.
            break;
          }
        }
      }

      // Only when there is no supported module, throw error.
      if (validModules.isEmpty()) {
        // If none of the listed names matched any datasource, moduleError is still null here and
        // the exception carries no message text.
        throw new Exception(moduleError);
      }

      // With valid modules, fail only when no datasource has data for the interval.
      if (validDatasource == null) {
        // Reached when at least one supported module was found but none of its datasources
        // overlaps the requested interval.
        vl.error("No datasource contains data for that interval.", this);
        throw new Exception("No datasource contains data for that interval.");
      }

      // Compared against moduleStr, the module of the last matched supported datasource. A plain
      // "aix" platform from 'tivoli' is refused, while "aix_lpar" and "aix_host" continue.
      if (moduleStr.equalsIgnoreCase("tivoli") && platformType.equalsIgnoreCase("aix")) {
        vl.error("Model export function does not support AIX system from Tivoli module.", this);
        String message = "";
        if (isJsonOutput) {
          message = "model-export: Tivoli 'aix' platform types are not supported."
              + "For Tivoli AIX systems, only 'aix_lpar' or 'aix_host' platform systems are supported.";
        } else {
          message = "<pre>model-export: Tivoli 'aix' platform types are not supported."
              + "<br/>For Tivoli AIX systems, only 'aix_lpar' or 'aix_host' platform systems are supported."
              + "<br/>The Tivoli module requires the AIX Premium agent to have data to be able "
              + "<br/>to use the model-export function for AIX systems. </pre>";
        }
        throw new Exception(message);
      }

      // Only the 'tivoli' module gets a summary-type query property. Every other module is forced
      // to "false", and the local summaryValue is overwritten too, so a preset summary-type shows
      // up as 'false' in the chart attributes.
      if (!moduleStr.equalsIgnoreCase("tivoli")) {
        summaryValue = "false";
        queryProps.put("summary", summaryValue);
      } else {
        getSummaryTypeProp(context, queryProps);
      }

      AnObject firstLparPartitionObj = null;
      TreeSet<String> lpars = null;

      // For an "aix_host" the host's /Model/Lpar/Config rows list its partitions in the "System"
      // column. The TreeSet removes duplicates and sorts the names.
      if (platformType.equalsIgnoreCase("aix_host")) {
        lpars = new TreeSet<String>();
        TableData lparHostConfig =
            (TableData) getMetricData("/Model/Lpar/Config", system, ivl, queryProps);

        if (lparHostConfig == null || lparHostConfig.isEmpty()) {
          vl.error("The Lpar host " + system + " does not contain Lpar partition data for the interval.", this);
          String message = "";
          if (isJsonOutput) {
            message =
                "The Lpar host " + system + " does not contain Lpar partition data for the interval.";
          } else {
            message = "<pre>The Lpar host " + system
                + " does not contain Lpar partition data for the interval.</pre>";
          }
          throw new Exception(message);
        }

        for (int i = 0; i < lparHostConfig.getRowCount(); i++) {
          lpars.add((String) lparHostConfig.getCell(i, "System"));
        }

        // lpars.last() is the greatest name in sort order. For example, of {"lparA", "lparB"} it
        // picks "lparB". That partition supplies the raw data check and, in
        // createSystemConfiguration, the /Model/Config table.
        firstLparPartitionObj = dl.getObject(system.getType(), lpars.last());
        if (rawData != null) {
          logger.trace("Retrieving: " + rawData.getPath());
          td = (TableData) dl.getData(firstLparPartitionObj, rawData, ivl, queryProps, false, false);
        }
      } else {
        if (rawData != null) {
          logger.trace("Retrieving: " + rawData.getPath());
          td = (TableData) dl.getData(system, rawData, ivl, queryProps, false, false);
        }
      }

      // td is used only to decide whether to export at all. Without rows from /Model/All System
      // Metrics the "No data discovered" branch runs, and its contents are not read further.
      if (td != null && td.hasData()) {
        String sysName = system.getName();
        sysName.toLowerCase();
        String presets = "";

        // Builds attribute fragments for the chart. For example, with object and interval preset,
        // system "web1" and interval "Yesterday", presets becomes " object='/system:web1'
        // interval='Yesterday'".
        if (isObjectPreset)
          presets = " object='/system:" + sysName + "'";
        if (isIntervalPreset)
          presets += " interval='" + ivl.getName() + "'";
        if (isSummTypePreset)
          presets += " " + "summary-type" + "='" + summaryValue + "'";

        // HTML output only. Each of the two probes adds one get-data line when its metric has
        // data. Exceptions are swallowed so that a missing metric only drops its line.
        if (isHtmlOutput) {
          String output = "";

          try {
            logger.trace("Retrieving: /Performance Monitor/CPU_Summary/Busy");
            Data cpuData =
                dl.getData(system, getMetric("/Performance Monitor/CPU_Summary/Busy"), ivl,
                    queryProps, false, false);
            if (cpuData != null && cpuData.hasData()) {
              output +=
                  "  <get-data object-type=\"/system\"" + presets + " metric=\"/system:/Performance Monitor/CPU_Summary/Busy\" />\r\n";
            }
          } catch (Exception e) {
            // ignored
          }

          try {
            logger.trace("Retrieving: /Model/IO/IO Rate");
            Data totalIOData = dl.getData(system, getMetric("/Model/IO/IO Rate"), ivl, queryProps,
                false, false);
            if (totalIOData != null && totalIOData.hasData()) {
              output +=
                  "  <get-data object-type=\"/system\"" + presets + " metric=\"/system:/Model/IO/IO Rate\" />\r\n";
            }
          } catch (Exception e) {
            // ignored
          }

          // When at least one probe had data, ret is replaced by the Html that the chart markup
          // produces. createOutput later places the heading and link in front of that chart body.
          if (!output.isEmpty()) {
            ret = (Html) FunctionUtils.getOuterFunction("<chart scales=\"0..100,0..\""
                + " shared-axis=\"false\" size=\"550x350\" "
                + " title=\"Core Metrics for $data0.system\""
                + " type=\"line,line\" use-secondary-axis=\"1\">\r\n" + output + "</chart>")
                .evaluate(context);
          }
        }

        // Either DISCOVER or a workload-set name. Its existence is checked after discovery below.
        String workloadSet = getPropString(WORKLOADSET, context);
        Set<AnObject> partitionSet = null;
        // Only hosts get a partition set. It holds one object per sorted partition name and is
        // passed to buildLpar, while other platforms pass null.
        if (platformType.equalsIgnoreCase("aix_host")) {
          partitionSet = new HashSet<AnObject>();
          for (String lpar : lpars) {
            partitionSet.add(dl.getObject(system.getType(), lpar));
          }
        }

        // Stored in the field as well as used below, so the next getRuntimeRequirements call can
        // offer these sets as options.
        possibleWorkloadSets = dl.discoverWorkloadSets(system, ivl);

        // A named workload set must be one of the discovered sets. DISCOVER skips the check. The
        // error is thrown as EvaluationException inside the try, like the other failures.
        if (!workloadSet.equals(DISCOVER) && !possibleWorkloadSets.contains(workloadSet)) {
          vl.error("The workload-set '" + workloadSet + "' does not exist for the system '"
              + system + "' ", this);
          String message = "";
          if (isJsonOutput) {
            message = "The workload-set '" + workloadSet + "' does not exist for the system '"
                + system + "'" + "Please select an workload set";
          } else {
            message = "The workload-set '" + workloadSet + "' does not exist for the system '"
                + system + "'!<BR/>" + "Please select an workload set";
          }
          throw new EvaluationException(this, message);
        }

        // Runs before systemSvrCnt is computed below, so the "svrCnt" entry it stores holds the
        // value reset at the start of the evaluation. The CPU section reads the field directly
        // instead.
        sysConfig = createSystemConfiguration(system, ivl, isJsonOutput, queryProps, platformType,
            firstLparPartitionObj);

        // LinkedHashMap keeps insertion order, so the serialized JSON lists the header keys from
        // buildSystemDefinition first, then system_definition, then checkSum last.
        Map jsonO = new LinkedHashMap();
        Map sysDefinition =
            buildSystemDefinition(sysConfig, jsonO, ivl, platformType, system.getName(), moduleStr,
                queryProps);
        // "AIX" for hosts, otherwise the configured system_type. The VMware and SOLARIS branches
        // below compare it ignoring case.
        String systemType = (String) sysDefinition.get("sysType");

        jsonO.put("system_definition", sysDefinition);

        // The interval length in seconds is the sum of /Model/Agent_Interval, then of
        // /Model/BSP_Interval when the first is missing or empty.
        Data intervalData = getMetricData("/Model/Agent_Interval", system, ivl, queryProps);
        if (intervalData == null || intervalData.isEmpty()) {
          intervalData = getMetricData("/Model/BSP_Interval", system, ivl, queryProps);
        }
        // Without either metric the inclusive span is used, with each end first truncated to whole
        // seconds. For example, a start of 0 ms and an end of 3,599,999 ms give 3599 - 0 + 1 =
        // 3600.
        if (intervalData != null && !intervalData.isEmpty()) {
          intervalInSec = intervalData.getSum();
        } else {
          // default to interval size when no interval data is available.
          intervalInSec =
              (ivl.getEnd().getTime() / 1000) - (ivl.getStart().getTime() / 1000) + 1;
          // Groups thousands for the message. For example, 86400.0 is shown as "86,400".
          DecimalFormat formatter = new DecimalFormat("#,###");

          vl.error("Interval data was not available. Using specified interval size of "
              + formatter.format(intervalInSec) + " seconds.", this);
        }

        // set number of CPUs for AIX
        if (platformType.equalsIgnoreCase("aix_lpar") || platformType.equalsIgnoreCase("aix_host")
            || platformType.equalsIgnoreCase("aix_lpar_hybrid")) {
          // For AIX types the server count is the active_physical_cpus_in_system value of the last
          // config row, truncated to int. A missing cell gives the -1.0 default, that is -1. Both
          // paths must run before the CPU section, which reads systemSvrCnt.
          TableData lparConfig =
              (TableData) getMetricData("/Model/Lpar/Config", system, ivl, queryProps);
          if (lparConfig != null && lparConfig.hasData()) {
            systemSvrCnt = ((Number) getDataByColAndIndex(lparConfig,
                "active_physical_cpus_in_system", lparConfig.getRowCount() - 1, -1.0)).intValue();
          } else {
            // Fallback used when the combined LPAR config table is missing: a per-column table for
            // the same value. If it is also empty, systemSvrCnt stays -1.
            TableData activePhysicalCPUs = (TableData) getMetricData(
                "/Model/Lpar/Configuration/active_physical_cpus_in_system", system, ivl,
                queryProps);
            if (activePhysicalCPUs != null && activePhysicalCPUs.hasData()) {
              systemSvrCnt =
                  ((Number) getDataByColAndIndex(activePhysicalCPUs,
                      "active_physical_cpus_in_system", activePhysicalCPUs.getRowCount() - 1, -1.0))
                      .intValue();
            }
          }
        } else // for non-AIX systems, with or without VMware
        {
          // For a VMware sysType the count is the average of onlinecpu, truncated. For example, an
          // average of 7.8 gives 7.
          if (systemType.equalsIgnoreCase("VMware")) {
            Series virtualServerCount =
                (Series) getMetricData("/Model/VMware/Data/onlinecpu", system, ivl, queryProps);
            if (virtualServerCount != null && virtualServerCount.hasData()) {
              systemSvrCnt = Double.valueOf(virtualServerCount.getAvg()).intValue();
            }
          } else if (platformType.equalsIgnoreCase("Windows")) {
            // On Windows the value comes from "systemSvrCnt" in sysConfig, which
            // createSystemConfiguration sets from logical_cpu_count or from the /Model/CPU/svrcnt
            // average.
            systemSvrCnt = ((Number) sysConfig.get("systemSvrCnt")).intValue();
          } else {
            // Any other platform uses the truncated average of /Model/CPU/svrcnt, and keeps -1
            // when that metric has no data.
            Data svrcnt =
                (Series) getMetricData("/Model/CPU/svrcnt", system, ivl, queryProps);
            if (svrcnt != null && svrcnt.hasData()) {
              systemSvrCnt = Double.valueOf(svrcnt.getAvg()).intValue();
            }
          }
        }

        // CPU Data is needed for all systems/platforms
        buildCPUDataSection(sysConfig, sysDefinition, platformType, system, ivl, queryProps);
        TableData workloadConfig = null;

        // Non-AIX systems: a VMware sysType gets only vmware_definition, while every other type
        // gets io_definition, SOLARIS also gets kernel_data, and workload_definition is added when
        // a set is chosen.
        if (!(platformType.equalsIgnoreCase("aix_lpar") || platformType.equalsIgnoreCase("aix_host")
            || platformType.equalsIgnoreCase("aix_lpar_hybrid"))) {

          // buildVMMap throws when the host has no VMware configuration rows, which ends the
          // export with that message.
          if (systemType.equalsIgnoreCase("VMware")) {
            Map<String, Map<String, Object>> vmMap =
                buildVMMap(system, ivl, queryProps);
            Map vmwareSection = buildVmwareSection(vmMap, system, ivl, queryProps);
            sysDefinition.put("vmware_definition", vmwareSection);
          }

          // build IO section
          if (!systemType.equalsIgnoreCase("VMware")) {
            // buildIOSection and the later sections write intervalInSec, so they depend on the
            // value set above.
            Map ioDefinition = buildIOSection(system, ivl, platformType, queryProps);
            sysDefinition.put("io_definition", ioDefinition);
          }

          // kernel data for solaris
          if (systemType.equalsIgnoreCase("SOLARIS")) {
            Map kernelData = buildKernelSection(system, ivl, queryProps);
            sysDefinition.put("kernel_data", kernelData);
          }

          // build workload section
          if (!systemType.equalsIgnoreCase("VMware")) {
            // The workload config is fetched even for DISCOVER, but it is used only when a named
            // set is selected and the table has rows.
            workloadConfig =
                (TableData) getMetricData("/Model/Workload/Config", system, ivl, queryProps);

            if (!workloadSet.equals(DISCOVER) && workloadConfig != null
                && workloadConfig.hasData()) {
              Map workloadDefinition =
                  buildWorkloadSection(workloadConfig, workloadSet, system, ivl, queryProps);

              sysDefinition.put("workload_definition", workloadDefinition);
            }
          }
        }
        // AIX lpar definition section
        else // for aix systems
        {
          // For AIX, every partition's CPU, IO and workload data goes under ibm_lpar_definition.
          // For hosts, buildLpar overwrites intervalInSec with each partition's own value.
          Map lparDef =
              buildLpar(system, ivl, sysConfig, platformType, workloadSet, partitionSet,
                  queryProps, isJsonOutput);
          sysDefinition.put("ibm_lpar_definition", lparDef);
        }

        // checkSum is always written as -1.
        jsonO.put("checkSum", -1);

        // JSONValue serializes the nested Maps and JSONArrays. Map keys keep their LinkedHashMap
        // order.
        String jsonText = JSONValue.toJSONString(jsonO);

        // validate the json text
        try {
          // Re-parses the serialized text and checks the per-platform CPU section. An invalid
          // result and any exception raised while checking, such as a missing section, both turn
          // into the same "Insufficient data" message.
          boolean isValid = isValidJson(jsonText);
          if (!isValid) {
            throw new Exception("Insufficient data available to generate .abr file");
          }
        } catch (Exception e) {
          throw new Exception("Insufficient data available to generate .abr file");
        }

        // JSON output returns the compact text unchanged. HTML output pretty-prints it, writes the
        // .abr file, and adds the link to the page.
        if (isJsonOutput) {
          ((Text) ret).setText(jsonText);
        } else {
          String prettyJson = formatJsonStr(jsonText);
          createOutput(context, system, ivl, (Html) ret, workloadSet, prettyJson);
        }
      } else {
        // Reached when /Model/All System Metrics returned nothing for the chosen object and
        // interval.
        String msg = "Model for " + system + ". No data discovered";
        vl.error(msg, this);
        // JSON output reports the error to the caller
        if (isJsonOutput) {
          // For JSON output this throw is caught just below and rethrown with the system name
          // prefixed a second time.
          throw new Exception(msg);
        }
        ((Html) ret).setBodySection("<h2>Model for " + system + "</h2>" + "<pre>" + " No data "
            + "discovered" + "</pre>");
      }
    } catch (Exception e) {
      // The full stack is logged only at debug level, while the user sees the message through the
      // view logger and either the exception or the HTML body.
      logger.debug("Error generating model", e);
      String msg = "Model for " + system + ". " + e.getMessage();
      vl.error(msg, this);
      // For HTML the message is escaped because it may already contain <pre> and <BR> markup from
      // the checks above, and it is then shown as literal text.
      if (isJsonOutput)
        throw new EvaluationException(this, msg);
      ((Html) ret).setBodySection("<h2>Model for " + system + "</h2>" + "<pre>"
          + StringEscapeUtils.escapeHtml(e.getMessage()) + "</pre>");
    }
    logger.trace("***** END: model-export *****");
    return ret;
  }

  // return true when the json text is valid
  private boolean isValidJson(String json) throws Exception {
    boolean isValid = true;
    // The caller passes the output of JSONValue.toJSONString, which is expected to parse back to a
    // JSONObject with a system_definition object. The sysType prefix is matched ignoring case, and
    // a sysType that starts with none of the five prefixes counts as valid.
    JSONObject jsonObject = (JSONObject) new JSONParser().parse(json);
    JSONObject system_definition = (JSONObject) jsonObject.get("system_definition");
    String sysType = (String) system_definition.get("sysType");

    if (sysType.toUpperCase().startsWith("SOLARIS")) {
      isValid = isValidSolaris(system_definition);
    } else if (sysType.toUpperCase().startsWith("LINUX")) {
      isValid = isValidLinux(system_definition);
    } else if (sysType.toUpperCase().startsWith("AIX")) {
      isValid = isValidAix(system_definition);
    } else if (sysType.toUpperCase().startsWith("VMWARE")) {
      isValid = isValidVMware(system_definition);
    } else if (sysType.toUpperCase().startsWith("WINDOWS")) {
      isValid = isValidWindows(system_definition);
    }
    return isValid;
  }

  /**
   * Returns true when jsonObject exists and has at least one entry. When it is null or empty,
   * errorMessage goes to both the view logger and the class logger and false is returned.
   */
  private boolean hasValidKeys(String[] keys, JSONObject jsonObject, String errorMessage) {
    boolean isValid = false;
    if (null != jsonObject) {
      if (jsonObject.keySet().size() >= 1) {
        isValid = true;
      } else {
        getViewLogger().error(errorMessage);
        logger.error(errorMessage);
      }
    } else {
      getViewLogger().error(errorMessage);
      logger.error(errorMessage);
    }
    return isValid;
  }

  /**
   * Follows system_definition, then cpu_definition, then cpu_data. A missing cpu_definition raises
   * a NullPointerException, which isValidJson passes to evaluateEx and which then becomes
   * "Insufficient data". An empty cpu_data, meaning no CPU metric had data, is invalid.
   */
  private boolean isValidSolaris(JSONObject system_definition) {
    String[] required_keys = {"%busy", "%idle", "%sys", "%usr", "%wio"};
    JSONObject cpu_definition = (JSONObject) system_definition.get("cpu_definition");
    JSONObject cpu_data = (JSONObject) cpu_definition.get("cpu_data");
    return hasValidKeys(required_keys, cpu_data, "Solaris missing data from cpu");
  }

  /**
   * Same path as the Solaris check. buildCpuData adds only the keys whose metrics had data, so
   * cpu_data is empty exactly when none of them did.
   */
  private boolean isValidLinux(JSONObject system_definition) {
    String[] required_cpu_data_keys = {"%busy", "%idle", "%nice", "%sys", "%usr", "%wio"};
    JSONObject cpu_definition = (JSONObject) system_definition.get("cpu_definition");
    JSONObject cpu_data = (JSONObject) cpu_definition.get("cpu_data");
    return hasValidKeys(required_cpu_data_keys, cpu_data, "Linux missing data from cpu");
  }

  /**
   * Checks the cpu_data of every entry in ibm_lpar. After the first failure the remaining entries
   * are skipped and false is returned. An empty ibm_lpar array is valid.
   */
  private boolean isValidAix(JSONObject system_definition) {
    String[] required_keys = {"%busy", "%idle", "%sys", "%usr", "%wio"};
    boolean isValid = true;
    JSONObject ibm_lpar_definition = (JSONObject) system_definition.get("ibm_lpar_definition");
    JSONArray ibm_lparArray = (JSONArray) ibm_lpar_definition.get("ibm_lpar");
    // Each element is one map from buildLparDefSection or buildLparDefSectionWithMap, and each of
    // them always contains a cpu_data map.
    Iterator<?> it = ibm_lparArray.iterator();
    while (it.hasNext()) {
      JSONObject ibm_lpar = (JSONObject) it.next();
      JSONObject cpu_data = (JSONObject) ibm_lpar.get("cpu_data");
      if (isValid) {
        isValid = hasValidKeys(required_keys, cpu_data, "AIX missing data from cpu");
      }
    }
    return isValid;

  }

  /**
   * Checks vm_data for every VM in vmware_vm. buildVmwareSection leaves out VMs without usedsec,
   * so the listed VMs always have at least that key. An empty VM list is valid.
   */
  private boolean isValidVMware(JSONObject system_definition) {
    String[] required_keys = {"%busy", "%vbusy", "ready", "syssec", "usedsec", "waitsec"};
    boolean isValid = true;
    JSONObject vmware_definition = (JSONObject) system_definition.get("vmware_definition");
    JSONArray vmware_vmArray = (JSONArray) vmware_definition.get("vmware_vm");
    Iterator<?> it = vmware_vmArray.iterator();
    while (it.hasNext()) {
      JSONObject vmware_vm = (JSONObject) it.next();
      JSONObject vm_cpu_data = (JSONObject) vmware_vm.get("vm_data");
      if (isValid) {
        isValid = hasValidKeys(required_keys, vm_cpu_data, "VMware missing data from cpu");
      }
    }
    return isValid;
  }

  /**
   * Windows uses the same cpu_definition to cpu_data path. by_processor_data is present only when
   * per-processor data existed.
   */
  private boolean isValidWindows(JSONObject system_definition) {
    String[] required_keys = {"%busy", "%sys", "%usr", "by_processor_data"};
    JSONObject cpu_definition = (JSONObject) system_definition.get("cpu_definition");
    JSONObject cpu_data = (JSONObject) cpu_definition.get("cpu_data");
    return hasValidKeys(required_keys, cpu_data, "Windows missing data from cpu");
  }

  /**
   * Reads CPU and OS configuration into a flat map. It prefers the last row of the combined
   * /Model/Config table, and for hosts that table is read from the chosen partition. Otherwise it
   * reads one table per column under /Model/Configuration. Throws EvaluationException when neither
   * source has data.
   */
  private Map<String, Object> createSystemConfiguration(AnObject system, Interval ivl,
      boolean isJsonOutput, Map<String, Object> queryProps, String platformType,
      AnObject firstLparPartitionObj) throws Exception, EvaluationException {
    TableData td = null;
    Map<String, Object> sysConfig = new HashMap<>();
    DataLayer dl = App.getData();

    // The combined table is tried only when the metric is defined for system objects.
    Metric configM = getMetric("/Model/Config");
    boolean isConfigAvailable = false;
    if (configM != null) {
      logger.trace("Retrieving: " + configM.getPath());
      // An "aix_host" has no configuration of its own here, so the partition chosen in evaluateEx
      // stands in for it. buildLpar passes null because partitions never take this branch for
      // their own platform type.
      if (platformType.equalsIgnoreCase("aix_host")) {
        td = (TableData) dl.getData(firstLparPartitionObj, configM, ivl, queryProps, false, false);
      } else {
        td = (TableData) dl.getData(system, configM, ivl, queryProps, false, false);
      }
      // Values come from the last row, that is the configuration at the end of the interval. For
      // example, 3 rows give row index 2. Numeric defaults of -1.0 become -1 after intValue.
      if (td != null && !td.isEmpty()) {
        isConfigAvailable = true;
        // Missing cells fall back to "" for text columns, so later JSON may contain empty strings
        // rather than missing keys.
        sysConfig.put("cpuModel", getDataByColAndIndex(td, "model", td.getRowCount() - 1, ""));
        sysConfig.put("cpuType", getDataByColAndIndex(td, "cpu_type", td.getRowCount() - 1, ""));
        sysConfig.put("cpuSpeed", getDataByColAndIndex(td, "cpu_speed", td.getRowCount() - 1, ""));
        sysConfig.put("svrCnt", systemSvrCnt);
        sysConfig.put("chips", ((Number) getDataByColAndIndex(td, "cpu_chips", td.getRowCount() - 1,
            -1.0)).intValue());
        sysConfig.put("cores", ((Number) getDataByColAndIndex(td, "cores_per_chip",
            td.getRowCount() - 1, -1.0)).intValue());
        sysConfig.put("multiTh", getDataByColAndIndex(td, "core_multi_thread", td.getRowCount() - 1, ""));
        sysConfig.put("sysName", getDataByColAndIndex(td, "System", td.getRowCount() - 1, "")
            .toString().toLowerCase());
        sysConfig.put("sysType", getDataByColAndIndex(td, "system_type", td.getRowCount() - 1, ""));
        sysConfig.put("osRelease", getDataByColAndIndex(td, "os_release", td.getRowCount() - 1, ""));
        sysConfig.put("memory", getDataByColAndIndex(td, "memory_size", td.getRowCount() - 1, ""));
        // Only Windows records a logical CPU count. evaluateEx reads it back as the Windows server
        // count.
        if (platformType.equalsIgnoreCase("Windows")) {
          sysConfig.put("systemSvrCnt", ((Number) getDataByColAndIndex(td, "logical_cpu_count",
              td.getRowCount() - 1, -1)).intValue());
        }
      }
    }

    // The fallback runs only when the combined table gave nothing and the /Model/Configuration
    // metric exists. It always queries the given system, even for hosts.
    if (!isConfigAvailable && getMetric("/Model/Configuration") != null) {
      TableData core_multi_thread = (TableData) getMetricData("/Model/Configuration/core_multi_thread",
          system, ivl, queryProps);

      // Only core_multi_thread having rows makes the fallback count as available. The other tables
      // may be null, in which case their defaults are used.
      if (core_multi_thread != null && !core_multi_thread.isEmpty()) {
        isConfigAvailable = true;
      }

      TableData cores_per_chip =
          (TableData) getMetricData("/Model/Configuration/cores_per_chip", system, ivl, queryProps);

      TableData cpu_chips =
          (TableData) getMetricData("/Model/Configuration/cpu_chips", system, ivl, queryProps);

      TableData cpu_speed =
          (TableData) getMetricData("/Model/Configuration/cpu_speed", system, ivl, queryProps);

      TableData cpu_type =
          (TableData) getMetricData("/Model/Configuration/cpu_type", system, ivl, queryProps);

      TableData model =
          (TableData) getMetricData("/Model/Configuration/model", system, ivl, queryProps);

      TableData os_release =
          (TableData) getMetricData("/Model/Configuration/os_release", system, ivl, queryProps);

      TableData system_type =
          (TableData) getMetricData("/Model/Configuration/system_type", system, ivl, queryProps);

      TableData systemName =
          (TableData) getMetricData("/Model/Configuration/System", system, ivl, queryProps);

      // lastRowIndex returns -1 for a null table, and getDataByColAndIndex then returns the
      // default without touching the table. Unlike the combined branch, this branch sets no
      // "memory" entry.
      sysConfig.put("cpuModel", getDataByColAndIndex(model, "model", lastRowIndex(model), ""));
      sysConfig.put("cpuType",
          getDataByColAndIndex(cpu_type, "cpu_type", lastRowIndex(cpu_type), ""));
      sysConfig.put("cpuSpeed",
          getDataByColAndIndex(cpu_speed, "cpu_speed", lastRowIndex(cpu_speed), ""));
      sysConfig.put("svrCnt", systemSvrCnt);
      sysConfig.put("chips", ((Number) getDataByColAndIndex(cpu_chips, "cpu_chips",
          lastRowIndex(cpu_chips), -1.0)).intValue());
      sysConfig.put("cores", ((Number) getDataByColAndIndex(cores_per_chip, "cores_per_chip",
          lastRowIndex(cores_per_chip), -1.0)).intValue());
      sysConfig.put("multiTh", getDataByColAndIndex(core_multi_thread, "core_multi_thread",
          lastRowIndex(core_multi_thread), ""));
      sysConfig.put("sysName", getDataByColAndIndex(systemName, "System",
          lastRowIndex(systemName), "").toString().toLowerCase());
      sysConfig.put("sysType",
          getDataByColAndIndex(system_type, "system_type", lastRowIndex(system_type), ""));
      sysConfig.put("osRelease",
          getDataByColAndIndex(os_release, "os_release", lastRowIndex(os_release), ""));

      // Sets the systemSvrCnt field itself from the svrcnt average and then stores it. When svrcnt
      // has no data, the stored value is whatever the field held before, which is -1 on the first
      // call of an evaluation.
      if (platformType.equalsIgnoreCase("Windows")) {
        Data svrcnt =
            (Series) getMetricData("/Model/CPU/svrcnt", system, ivl, queryProps);
        if (svrcnt != null && svrcnt.hasData()) {
          systemSvrCnt = Double.valueOf(svrcnt.getAvg()).intValue();
        }
        sysConfig.put("systemSvrCnt", systemSvrCnt);
      }
    }

    // Neither source produced configuration, so the export stops and the user is asked to pick
    // another interval.
    if (!isConfigAvailable) {
      String message = "";
      if (isJsonOutput) {
        message = "The configuration data is not available for the '" + system
            + "'.Please select another interval.";
      } else {
        message = "The configuration data is not available for the '" + system
            + "'.<BR/>Please select another interval.";
      }
      throw new EvaluationException(this, message);
    }
    return sysConfig;
  }



  /**
   * Resolves the 'tivoli' summary query property. A preset value wins unless it is "off". A
   * property that is not preset is read from the context by the property id. Null or "off" becomes
   * "false". For example, a preset "off" gives "false", and an unset context value also gives
   * "false".
   */
  private void getSummaryTypeProp(Map context, Map<String, Object> queryProps) {
    String summaryValue = null;
    PropertyDef summPD = props.get("summary-type");
    try {
      String hardCodedValue = null;
      // getPropertyValue is read only when the property is preset, so a run-time value comes only
      // from the context.
      if (summPD.isPreset()) {
        hardCodedValue = (String) getPropertyValue("summary-type");
      }
      if (hardCodedValue == null) {
        summaryValue = (String) context.get(summPD.getId());
      } else if (!hardCodedValue.equalsIgnoreCase("off")) {
        summaryValue = hardCodedValue;
      }
    } catch (Exception pp) {
      logger.warn("Error getting query props - " + pp.getMessage());
      logger.debug("", pp);
    }

    // Exceptions in the lookup above leave summaryValue null, so a failure also ends as "false"
    // rather than stopping the export.
    if (summaryValue == null || summaryValue.equalsIgnoreCase("off")) {
      summaryValue = "false";
    }
    queryProps.put("summary", summaryValue);
  }

  /**
   * Builds ibm_lpar_definition. For a partition ("aix_lpar" or "aix_lpar_hybrid") it emits one
   * entry for the system itself, after checking that the host name did not change in the interval.
   * For an "aix_host" it emits one entry per partition whose recorded host name equals the host's
   * own name.
   */
  private Map buildLpar(AnObject system, Interval ivl, Map<String, Object> sysConfig,
      String platformType, String workloadSet, Set<AnObject> partitionSet,
      Map<String, Object> queryProps, boolean isJsonOutput) throws Exception {
    Map lparDef = new LinkedHashMap();
    JSONArray ibmLpar = new JSONArray();

    String sysModel = (String) sysConfig.get("cpuModel");
    String osRelease = (String) sysConfig.get("osRelease");

    // This branch covers the partition platforms. sysModel and osRelease come from the system
    // configuration built in evaluateEx.
    if (!platformType.equalsIgnoreCase("aix_host")) {
      boolean usingAllConfig = false;
      // The combined table stores Time as epoch seconds. The fallback hostname table stores Time
      // as a Date, and usingAllConfig records which format to read.
      TableData lparConfig =
          (TableData) getMetricData("/Model/Lpar/Config", system, ivl, queryProps);

      if (lparConfig != null && !lparConfig.isEmpty()) {
        usingAllConfig = true;
      } else {
        // Without either table the host of the partition cannot be found, so the export fails.
        lparConfig =
            (TableData) getMetricData("/Model/Lpar/Configuration/hostname", system, ivl, queryProps);
        if (lparConfig == null || lparConfig.isEmpty()) {
          throw new Exception(
              "Lpar host configuration information is not available for " + system + ".");
        }
      }

      boolean configChanged = false;
      /* Find the Lpar Host configuration within the specified interval */
      String firstHostName = (String) lparConfig.getCell(0, "system_name");
      // index ends as the row of the last out-of-interval row with a usable name, or stays 0.
      // createLparConfiguration reads the partition's settings from that row.
      int index = 0;

      /* Get the last host name during the specified range */
      for (int i = 0; i < lparConfig.getRowCount(); i++) {
        // Names are trimmed for comparison. The starting name taken from row 0 is not trimmed.
        String systemName = ((String) lparConfig.getCell(i, "system_name")).trim();
        Long timeValue;
        // Converts epoch seconds to milliseconds with a long multiply. For example, 1,700,000,000
        // becomes 1,700,000,000,000.
        if (usingAllConfig) {
          timeValue =
              (((Number) lparConfig.getCell(i, "Time")).intValue()) * 1000L;
        } else {
          Date dateVal = (Date) lparConfig.getCell(i, "Time");
          timeValue = dateVal.getTime();
        }
        // Rows inside the interval only test for a change. A usable name, meaning not empty and
        // not "<N/A>", that differs from the current host stops the scan. Blank rows inside the
        // interval are ignored.
        if (timeValue >= ivl.getStart().getTime() && timeValue <= ivl.getEnd().getTime()) {
          if ((!systemName.isEmpty() && !systemName.equalsIgnoreCase("<N/A>")
              && !systemName.equals(firstHostName))) {
            configChanged = true; // host name changed!
            break;
          }
        } else {
          // only record hostname outside the interval, data could be blank
          // during the interval
          if ((!systemName.isEmpty() && !systemName.equalsIgnoreCase("<N/A>")))

          {
            // Rows outside the interval, before or after it, replace the current host when usable.
            // For example, rows (before, "hA") and (inside, "") give host "hA" at index 0, while
            // (before, "hA") and (inside, "hB") mark a change.
            firstHostName = systemName;
            index = i;
          }
        }
      }

      // Row 0 and every later usable row had no usable name, so no host can be reported.
      if (firstHostName.isEmpty() || firstHostName.equalsIgnoreCase("<N/A>")) {
        throw new Exception(
            "Lpar host configuration information is not available for " + system + ".");
      }
      // A host change within the interval ends the export rather than mixing two hosts' data in
      // one model.
      if (configChanged) {
        vl.error("Lpar host is changed during the interval for " + system
            + ".\nFor better model, please use another interval", this);
        throw new Exception("Lpar host is changed during the interval for " + system
            + ".\nFor better model, please use another interval");
      }

      lparDef.put("hostName", firstHostName.toLowerCase());

      // Queried on the partition itself. buildLparDefSectionWithMap uses it only when a named
      // workload set is selected.
      TableData workloadConfig =
          (TableData) getMetricData("/Model/Workload/Config", system, ivl, queryProps);

      // Reads the partition's settings at the chosen row index, from the combined table or from
      // the per-column tables depending on usingAllConfig.
      Map<String, Object> lparConfigMap =
          createLparConfiguration(system, ivl, queryProps, sysModel, osRelease, usingAllConfig,
              lparConfig, index);

      Map lparConfigDev =
          buildLparDefSectionWithMap(lparConfigMap, system, ivl, platformType, workloadConfig,
              workloadSet, queryProps);

      ibmLpar.add(lparConfigDev);
    } else {
      // Partitions are kept only when their recorded host name equals this name exactly, including
      // case. hostName in the output is lower-cased.
      String requestedHostname = system.getName();
      lparDef.put("hostName", requestedHostname.toLowerCase());

      Set<String> lparNames = new HashSet<>();
      for (AnObject lpar : partitionSet) {
        // Entries that are Unavailable instances are skipped without an error.
        if (lpar instanceof Unavailable)
          continue;

        // A partition that exists but has no config rows ends the whole export with an error,
        // unlike partitions that belong to another host.
        TableData lparConfig = (TableData) getMetricData("/Model/Lpar/Config", lpar, ivl, queryProps);

        if (lparConfig != null && !lparConfig.isEmpty()) {
          boolean configChanged = false;
          /* Find the Lpar Host configuration within the specified interval */
          String firstHostName = (String) lparConfig.getCell(0, "system_name");
          int index = 0;

          /* Get the last host name during the specified range */
          for (int i = 0; i < lparConfig.getRowCount(); i++) {
            // Same host-name scan as the partition branch. These tables always come from
            // /Model/Lpar/Config, so Time is always read as epoch seconds.
            String hostname = ((String) lparConfig.getCell(i, "system_name")).trim();
            Long timeValue =
                (((Number) lparConfig.getCell(i, "Time")).intValue()) * 1000L;
            // Note: there can be many Lpar hosts on this data during the entire
            // duration. So we must handle multiple host names.
            if (timeValue >= ivl.getStart().getTime() && timeValue <= ivl.getEnd().getTime()) {
              if ((!hostname.isEmpty() && !hostname.equalsIgnoreCase("<N/A>")
                  && !hostname.equals(firstHostName))) {
                configChanged = true; // host name changed!
                break;
              }
            } else {
              // only record hostname outside the interval, data could be blank
              // during the interval
              if ((!hostname.isEmpty() && !hostname.equalsIgnoreCase("<N/A>")))

              {
                firstHostName = hostname;
                index = i;
              }
            }
          }

          // Partitions with no usable host name are skipped, and so are partitions attached to a
          // different host. Neither is treated as an error.
          if (firstHostName.isEmpty() || firstHostName.equalsIgnoreCase("<N/A>")) {
            continue;
          }

          // A partition that has lived on several hosts is judged by the host found by the scan. A
          // change within the interval is checked only after the host name has matched.
          if (!firstHostName.equals(requestedHostname)) {
            continue; // we are looking for a different Lpar Host name
          }

          if (configChanged) {
            vl.error("Lpar host is changed during the interval for " + lpar
                + ".\nFor better model, please use another interval", this);
            throw new Exception("Lpar host is changed during the interval for " + lpar
                + ".\nFor better model, please use another interval");
          }

          TableData workloadConfig =
              (TableData) getMetricData("/Model/Workload/Config", lpar, ivl, queryProps);

          // Overwrites the shared intervalInSec with this partition's BSP interval sum, truncated
          // to whole seconds, or -1.0 when the metric is missing. Every section built for this
          // partition reads this value.
          Data intervalData = getMetricData("/Model/BSP_Interval", lpar, ivl, queryProps);
          if (intervalData != null) {
            intervalInSec = (long) intervalData.getSum();
          } else {
            intervalInSec = -1.0;
          }

          // Each partition gets its own configuration lookup under its own platform type. This
          // throws EvaluationException when the partition has no configuration, which ends the
          // export.
          String lparPlatformType = lpar.getPlatform().getName();
          Map<String, Object> lparSysConfig = createSystemConfiguration(lpar, ivl, isJsonOutput,
              queryProps, lparPlatformType, null);

          // These reassign the method's parameters, so later partitions are not affected because
          // each one reads its own values.
          sysModel = (String) lparSysConfig.get("cpuModel");
          osRelease = (String) lparSysConfig.get("osRelease");

          // Uses index, the row chosen by the scan, to read this partition's settings from its own
          // config table.
          Map lparConfigDev = buildLparDefSection(lparConfig, lpar, ivl, lparPlatformType,
              sysModel, osRelease, workloadConfig, workloadSet, index, queryProps);

          ibmLpar.add(lparConfigDev);

        } else {
          // Reached for a partition without config rows. The message names the host, not the
          // partition.
          vl.error("Lpar host configuration information is not available for " + system + ".",
              this);
          throw new Exception(
              "Lpar host configuration information is not available for " + system + ".");
        }
      }
    }

    // For hosts, the array holds only the partitions that passed the host-name match and may be
    // empty. The AIX validator accepts an empty array.
    lparDef.put("ibm_lpar", ibmLpar);
    return lparDef;
  }

  /**
   * Builds the partition settings for the single-partition path. With usingAllConfig, every value
   * comes from row index of the one combined table. Otherwise each value comes from its own
   * /Model/Lpar/Configuration table at the same index, so those tables are taken to line up row
   * for row with the hostname table.
   */
  private Map<String, Object> createLparConfiguration(AnObject system, Interval ivl,
      Map<String, Object> queryProps, String sysModel, String osRelease, boolean usingAllConfig,
      TableData lparConfig, int index) throws Exception {
    // "interval" is the shared intervalInSec set in evaluateEx. Numeric defaults of -1.0 become -1
    // where intValue is applied.
    Map<String, Object> lparConfigMap = new HashMap<String, Object>();
    lparConfigMap.put("sysModel", sysModel);
    lparConfigMap.put("osRelease", osRelease);

    // svrCnt is added only when svrcnt has data. buildLparDefSectionWithMap checks for the key
    // before casting it.
    Data svrcnt =
        getMetricData("/Model/CPU/svrcnt", system, ivl, queryProps);
    if (svrcnt != null && svrcnt.hasData()) {
      lparConfigMap.put("svrCnt", Double.valueOf(svrcnt.getAverage()).intValue());
    }
    lparConfigMap.put("interval", intervalInSec);

    // Only the combined-table path lower-cases lparName. The per-column path stores the value as
    // read.
    if (usingAllConfig) {
      lparConfigMap.put("lparName",
          getDataByColAndIndex(lparConfig, "System", index, "").toString().toLowerCase());
      lparConfigMap.put("virtCPU",
          ((Number) getDataByColAndIndex(lparConfig, "online_virtual_cpus", index, -1.0))
              .intValue());
      lparConfigMap.put("entCapacity",
          getDataByColAndIndex(lparConfig, "entitled_capacity", index, -1.0));
      lparConfigMap.put("capacityWeight",
          ((Number) getDataByColAndIndex(lparConfig, "variable_capacity_weight", index, -1.0))
              .intValue());
      lparConfigMap.put("cappingMode", getDataByColAndIndex(lparConfig, "mode", index, ""));
      lparConfigMap.put("shareMode", getDataByColAndIndex(lparConfig, "type", index, ""));
      lparConfigMap.put("smt", getDataByColAndIndex(lparConfig, "smt", index, ""));
      lparConfigMap.put("interval", intervalInSec);
      lparConfigMap.put("cpusInPool",
          ((Number) getDataByColAndIndex(lparConfig, "active_cpus_in_pool", index, -1.0))
              .intValue());
      lparConfigMap.put("sharedPoolID",
          ((Number) getDataByColAndIndex(lparConfig, "shared_pool_id", index, -1.0)).intValue());
    } else {
      // Each missing table yields defaults through getDataByColAndIndex, so a partial per-column
      // configuration still produces a full map.
      TableData systemName =
          (TableData) getMetricData("/Model/Lpar/Configuration/System", system, ivl, queryProps);
      TableData cpusInPool =
          (TableData) getMetricData("/Model/Lpar/Configuration/active_cpus_in_pool", system, ivl,
              queryProps);
      TableData entCapacity =
          (TableData) getMetricData("/Model/Lpar/Configuration/entitled_capacity", system, ivl,
              queryProps);
      TableData cappingMode =
          (TableData) getMetricData("/Model/Lpar/Configuration/mode", system, ivl, queryProps);
      TableData virtCPU =
          (TableData) getMetricData("/Model/Lpar/Configuration/online_virtual_cpus", system, ivl,
              queryProps);
      TableData sharedPoolID =
          (TableData) getMetricData("/Model/Lpar/Configuration/shared_pool_id", system, ivl,
              queryProps);
      TableData smt =
          (TableData) getMetricData("/Model/Lpar/Configuration/smt", system, ivl, queryProps);
      TableData shareMode =
          (TableData) getMetricData("/Model/Lpar/Configuration/type", system, ivl, queryProps);
      TableData capacityWeight =
          (TableData) getMetricData("/Model/Lpar/Configuration/variable_capacity_weight", system,
              ivl, queryProps);

      lparConfigMap.put("lparName", getDataByColAndIndex(systemName, "System", index, ""));
      lparConfigMap.put("virtCPU",
          ((Number) getDataByColAndIndex(virtCPU, "online_virtual_cpus", index, -1.0)).intValue());
      lparConfigMap.put("entCapacity",
          getDataByColAndIndex(entCapacity, "entitled_capacity", index, -1.0));
      lparConfigMap.put("capacityWeight",
          ((Number) getDataByColAndIndex(capacityWeight, "variable_capacity_weight", index, -1.0))
              .intValue());
      lparConfigMap.put("cappingMode", getDataByColAndIndex(cappingMode, "mode", index, ""));
      lparConfigMap.put("shareMode", getDataByColAndIndex(shareMode, "type", index, ""));
      lparConfigMap.put("smt", getDataByColAndIndex(smt, "smt", index, ""));
      lparConfigMap.put("cpusInPool",
          ((Number) getDataByColAndIndex(cpusInPool, "active_cpus_in_pool", index, -1.0))
              .intValue());
      lparConfigMap.put("sharedPoolID",
          ((Number) getDataByColAndIndex(sharedPoolID, "shared_pool_id", index, -1.0)).intValue());
    }
    return lparConfigMap;
  }

  /**
   * Returns one property map per VM name from the last fetched /Model/VMware/Config rows. A later
   * row with the same "VM" replaces an earlier one. Missing cells become "" or -1.0, and
   * buildVmwareSection treats "" as absent. Throws EvaluationException when the table has no data.
   */
  private Map<String, Map<String, Object>> buildVMMap(AnObject system, Interval ivl,
      Map<String, Object> queryProps) throws Exception {
    TableData vmHostConfig =
        (TableData) getMetricData("/Model/VMware/Config", system, ivl, queryProps);

    if (vmHostConfig != null && vmHostConfig.hasData()) {
      Map<String, Map<String, Object>> vmMap = new HashMap<String, Map<String, Object>>();

      // The host itself may appear as a row. buildVmwareSection skips the entry whose name equals
      // the host name.
      for (int i = 0; i < vmHostConfig.getRowCount(); i++) {
        String vmName = (String) vmHostConfig.getCell(i, "VM");
        Map<String, Object> vmProps = new HashMap<String, Object>();
        vmProps.put("osRelease", vmHostConfig.getCell(i, "os") != null ? vmHostConfig.getCell(i, "os") : "");
        vmProps.put("virtCPU", vmHostConfig.getCell(i, "VCPU_Count") != null ?
                vmHostConfig.getCell(i, "VCPU_Count") : -1.0);
        vmProps.put("cpuRes", vmHostConfig.getCell(i, "CPU_Reservation") != null ?
                vmHostConfig.getCell(i, "CPU_Reservation") : -1.0);
        vmProps.put("cpuShares", vmHostConfig.getCell(i, "CPU_Shares") != null ?
                vmHostConfig.getCell(i, "CPU_Shares") : "");
        vmProps.put("cpuLimit", vmHostConfig.getCell(i, "CPU_Limit") != null ?
                vmHostConfig.getCell(i, "CPU_Limit") : "");
        vmProps.put("htSharing", vmHostConfig.getCell(i, "htSharing") != null ?
                vmHostConfig.getCell(i, "htSharing") : "");
        vmProps.put("memory", vmHostConfig.getCell(i, "Memory") != null ?
                vmHostConfig.getCell(i, "memory") : "");
        vmMap.put(vmName, vmProps);
      }
      return vmMap;
    } else {
      // The message contains <BR/> markup even for JSON output, since this helper does not know
      // the output format.
      throw new EvaluationException(this,
          "The VMware configuration data is not available for the '" + system
              + "'.<BR/>Please select another interval.");
    }
  }

  private void createOutput(Map context, AnObject system, Interval ivl, Html ret, String workloadSet,
      String prettyJson) throws EvaluationException, Exception {
    try {
      File webRoot = App.getWebRoot();
      String userName = getPropString("user", context);

      // Canonical paths resolve ".." and links. For example, user "u1" gives models/u1 and passes,
      // while user "../x" resolves outside models and is rejected. An empty user name resolves to
      // the models folder itself and is accepted.
      File modelsRoot = new File(webRoot, "models").getCanonicalFile();
      File modelsDir = new File(webRoot, "models" + "/" + userName);
      String modelsRootPath = modelsRoot.getPath();
      String modelsDirPath = modelsDir.getCanonicalPath();
      if (!modelsDirPath.equals(modelsRootPath)
          && !modelsDirPath.startsWith(modelsRootPath + File.separator)) {
        throw new Exception("Error: Invalid user name for the models folder.");
      }

      Date startTime = ivl.getStart();
      // The name uses the interval start and end as yyyyMMdd.HHmm in the JVM's default time zone,
      // for example <system>_<start>_<end>.abr.
      DateFormat df = new SimpleDateFormat("yyyyMMdd.HHmm");
      String startSuffix = df.format(startTime);
      Date endTime = ivl.getEnd();
      String endSuffix = df.format(endTime);
      String filename =
          system.getName().toLowerCase() + "_" + startSuffix + "_" + endSuffix + ".abr";
      // A named workload set goes between the system name and the times. DISCOVER leaves it out.
      if (!workloadSet.equals(DISCOVER)) {
        filename = system.getName().toLowerCase() + "_" + workloadSet + "_" + startSuffix + "_"
            + endSuffix + ".abr";
      }

      // mkdirs creates missing parent folders. A regular file at the user's folder path stops the
      // export.
      if (modelsDir.exists()) {
        if (modelsDir.isFile()) {
          throw new Exception("Error: File of that name exists!");
        }
      } else {
        modelsDir.mkdirs();
      }

      String workloadSetStr = "";
      if (!workloadSet.equals(DISCOVER))
        workloadSetStr = " with Workload Set " + workloadSet;

      // Every character other than a letter, digit, dot or hyphen becomes "_". For example, the
      // set name "db set" gives "web1_db_set_..." and "a:b" gives "a_b".
      filename = filename.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
      File modelFile = new File(modelsDir, filename);

      // The link uses the configured protocol, host and port, the raw user name and the sanitized
      // file name, under the fixed path /surveyor/models/.
      Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("protocol", protocolAndPort.getFirst());
      props.put("hostName", App.getConfig().getHostName().toLowerCase());
      props.put("port", protocolAndPort.getSecond());
      props.put("userName", userName);
      props.put("fileName", modelFile.getName());
      String fileLink = StringUtils.applyTemplate(
          "${protocol}://${hostName}:${port}/surveyor/models/${userName}/${fileName}", null,
          props, false);

      // Each entry of msgs is followed by <BR/>. The list starts empty on each evaluation.
      String messages = "";
      for (String s : msgs) {
        messages += s + "<BR/>";
      }

      // The new heading and link go before the current body, so the chart built in evaluateEx
      // appears beneath them.
      ret.setBodySection("<h2>Model for " + system + workloadSetStr + "</h2>"
          + "<BR/><a href=\"" + fileLink + "\" target=\"_tab\""
          + "\">Right-click this link to download the .abr file</a>"
          + " and select &quot;Save Link As...&quot<BR/><BR/>" + messages + "<BR/>"
          + ret.getBodySection());

      // FileWriter uses the platform default charset. The body already holds the link at this
      // point, so if writing fails with IOException the page still links to a missing file.
      FileWriter file = new FileWriter(modelFile);

      file.write(prettyJson);
      file.flush();
      file.close();

    } catch (IOException e) {
      logger.warn("Error while writing out json file.", e);
      logger.debug("", e);
    }
  }


  /**
   * Writes the export header into jsonO in a fixed key order and returns a new system_definition
   * map. Times are given both as LONG-format local strings and as UTC seconds and milliseconds.
   */
  private Map buildSystemDefinition(Map<String, Object> sysConfig, Map jsonO, Interval interval,
      String platformType, String hostName, String moduleStr, Map<String, Object> queryProps) {
    // Constant header values. revision is always 1, and sourceID is the module name chosen in
    // evaluateEx.
    jsonO.put("dataType", "TeamQuest_Model_Import");
    jsonO.put("revision", 1);
    // creationTime is the moment of export, in the JVM's default locale and time zone.
    jsonO.put("creationTime",
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));
    jsonO.put("sourceID", moduleStr);

    jsonO.put("sourceDesc", "TeamQuest Surveyor " + CurrentVersion.getBuildNumber());
    jsonO.put("startTime",
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
            .format(interval.getStart()));
    // Integer division drops milliseconds. For example, a start of 1,700,000,000,999 ms gives
    // 1,700,000,000.
    jsonO.put("startUTC", (interval.getStart().getTime()) / 1000);
    jsonO.put("startUTCmillis", interval.getStart().getTime());
    // An end time later than now is clamped to the current UTC time, so an interval like "today"
    // reports when the export ran rather than a future end.
    DateTime endDateTime = new DateTime(interval.getEnd(), DateTimeZone.UTC);
    if (endDateTime.isAfterNow()) {
      endDateTime = new DateTime(DateTimeZone.UTC);
    }

    jsonO.put("endTime",
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
            .format(endDateTime.toDate()));
    jsonO.put("endUTC", (endDateTime.toDate().getTime()) / 1000);
    jsonO.put("endUTCmillis", endDateTime.toDate().getTime());

    Map sysDefinition = new LinkedHashMap();

    // A host has no configuration of its own here: its name is the object's name, its type is
    // always "AIX", osRelease is empty and memory is left out.
    if (platformType.equalsIgnoreCase("aix_host")) {
      sysDefinition.put("sysName", hostName.toLowerCase());
      sysDefinition.put("sysType", "AIX");
      sysDefinition.put("osRelease", "");
    } else {
      // sysName was already lower-cased in createSystemConfiguration. toString() relies on the ""
      // default being present when the column is missing.
      sysDefinition.put("sysName", sysConfig.get("sysName").toString().toLowerCase());
      sysDefinition.put("sysType", sysConfig.get("sysType"));
      sysDefinition.put("osRelease", sysConfig.get("osRelease"));
      sysDefinition.put("memory", sysConfig.get("memory"));
    }

    return sysDefinition;
  }

  /**
   * Adds cpu_definition to sysDefinition. The config fields come from sysConfig, and svrCnt comes
   * from the systemSvrCnt field, so evaluateEx must compute that field first.
   */
  private void buildCPUDataSection(Map<String, Object> sysConfig, Map sysDefinition,
      String platformType, AnObject object, Interval interval, Map<String, Object> queryProps)
      throws Exception {
    Map cpuDefinition = new LinkedHashMap();

    cpuDefinition.put("cpuModel", sysConfig.get("cpuModel"));
    cpuDefinition.put("cpuType", sysConfig.get("cpuType"));
    cpuDefinition.put("cpuSpeed", sysConfig.get("cpuSpeed"));
    // The field is read here, not sysConfig's "svrCnt", which holds the -1 that was current when
    // the configuration was built.
    cpuDefinition.put("svrCnt", systemSvrCnt);
    cpuDefinition.put("chips", ((Number) sysConfig.get("chips")).intValue());
    cpuDefinition.put("cores", ((Number) sysConfig.get("cores")).intValue());
    cpuDefinition.put("multiTh", sysConfig.get("multiTh"));

    // AIX types carry CPU data per partition and "vmware_host" carries it per VM, so only the
    // other platforms get interval and cpu_data here.
    if (!(platformType.equalsIgnoreCase("aix_lpar") || platformType.equalsIgnoreCase("aix_host")
        || platformType.equalsIgnoreCase("aix_lpar_hybrid") || platformType
          .equalsIgnoreCase("vmware_host"))) {
      cpuDefinition.put("interval", intervalInSec);

      Map cpuData = buildCpuData(platformType, object, interval, queryProps);
      cpuDefinition.put("cpu_data", cpuData);
    }
    sysDefinition.put("cpu_definition", cpuDefinition);

  }

  /**
   * Averages each /Model/CPU percentage over the interval. A key is added only when its metric has
   * data, so a map with no keys means no CPU data, which the validators reject.
   */
  private Map buildCpuData(String platformType, AnObject object, Interval interval,
      Map<String, Object> queryProps) throws Exception {
    Map cpuData = new LinkedHashMap();
    Data cpuBusy =
        getMetricData("/Model/CPU/%busy", object, interval, queryProps);
    // Each average becomes a JSON number under the same name as the metric's last path segment.
    if (cpuBusy != null && cpuBusy.hasData()) {
      Double busy = cpuBusy.getAverage();
      cpuData.put("%busy", busy);
    }

    Data cpuIdle =
        getMetricData("/Model/CPU/%idle", object, interval, queryProps);
    if (cpuIdle != null && cpuIdle.hasData()) {
      cpuData.put("%idle", cpuIdle.getAverage());
    }

    Data cpuNice =
        getMetricData("/Model/CPU/%nice", object, interval, queryProps);
    if (cpuNice != null && cpuNice.hasData()) {
      cpuData.put("%nice", cpuNice.getAverage());
    }

    Data perSys =
        getMetricData("/Model/CPU/%sys", object, interval, queryProps);
    if (perSys != null && perSys.hasData()) {
      Double sys = perSys.getAverage();
      cpuData.put("%sys", sys);
    }

    Data perUser =
        getMetricData("/Model/CPU/%usr", object, interval, queryProps);
    if (perUser != null && perUser.hasData()) {
      Double usr = perUser.getAverage();
      cpuData.put("%usr", usr);
    }
    Data perWio =
        getMetricData("/Model/CPU/%wio", object, interval, queryProps);
    if (perWio != null && perWio.hasData()) {
      cpuData.put("%wio", perWio.getAverage());
    }

    // Windows adds a list of per-processor averages.
    if (platformType.equalsIgnoreCase("Windows")) {
      SeriesArray processor =
          (SeriesArray) getMetricData("/Model/CPU/processor", object, interval, queryProps);
      if (processor != null && processor.hasData()) {
        JSONArray processorArray = new JSONArray();
        // The list follows the SeriesArray order. processorID is the series name.
        for (int i = 0; i < processor.getItems().size(); i++) {
          Map processorData = new LinkedHashMap();
          processorData.put("processorID", processor.getSeries(i).getName());
          processorData.put("%busy", processor.getSeries(i).getAverage());
          processorArray.add(processorData);
        }
        cpuData.put("by_processor_data", processorArray);
      }
    }
    return cpuData;
  }

  // provide a convenient method to get data from a table cell
  private Object getDataByColAndIndex(TableData td, String colName, int rowIndex,
      Object defaultValue) {
    // A missing table gives the default, so callers can pass the result of getMetricData without
    // checking for null.
    if (td == null)
      return defaultValue;
    return td.getCellWithDefault(rowIndex, colName, defaultValue);
  }

  // index of the last row, or -1 when the table is missing
  private int lastRowIndex(TableData td) {
    // For example, a table with 5 rows gives 4, and a null table gives -1.
    return td == null ? -1 : td.getRowCount() - 1;
  }

  /**
   * Solaris kernel data: intervalInSec plus the averages of %runocc and runq_sz, each added only
   * when present.
   */
  private Map buildKernelSection(AnObject object, Interval interval, Map<String, Object> queryProps)
      throws Exception {
    Map kernelData = new LinkedHashMap();

    kernelData.put("interval", intervalInSec);

    Series perRunOcc =
        (Series) getMetricData("/Model/Kernel/%runocc", object, interval, queryProps);
    Series runq_sz =
        (Series) getMetricData("/Model/Kernel/runq_sz", object, interval, queryProps);

    if (perRunOcc != null && perRunOcc.hasData()) {
      kernelData.put("%runocc", perRunOcc.getAvg());
    }

    if (runq_sz != null && runq_sz.hasData()) {
      kernelData.put("runq_sz", runq_sz.getAvg());
    }
    return kernelData;
  }

  /**
   * Builds one ibm_lpar entry for a partition of a host. The settings come from row index of the
   * partition's own /Model/Lpar/Config. Then come averaged LPAR data, CPU data, IO devices and,
   * for a named workload set, workloads.
   */
  private Map buildLparDefSection(TableData lparConfig, AnObject object, Interval interval,
      String platformType, String sysModel, String osRelease, TableData workloadConfig,
      String workloadSet, int index, Map<String, Object> queryProps) throws Exception {
    // lparName is stored as read, without lower-casing, unlike hostName.
    Map lparConfigDev = new LinkedHashMap();

    lparConfigDev.put("lparName",
        getDataByColAndIndex(lparConfig, "System", index, ""));
    lparConfigDev.put("sysModel", sysModel);
    lparConfigDev.put("osRelease", osRelease);

    // svrCnt is added only when the partition has svrcnt data, and is truncated to int.
    Data svrcnt =
        getMetricData("/Model/CPU/svrcnt", object, interval, queryProps);

    if (svrcnt != null && svrcnt.hasData()) {
      lparConfigDev.put("svrCnt", Double.valueOf(svrcnt.getAverage()).intValue());
    }
    lparConfigDev.put("virtCPU", ((Number) getDataByColAndIndex(lparConfig, "online_virtual_cpus",
        index, -1.0)).intValue());
    lparConfigDev.put("entCapacity",
        getDataByColAndIndex(lparConfig, "entitled_capacity", index, -1.0));
    lparConfigDev.put("capacityWeight",
        ((Number) getDataByColAndIndex(lparConfig, "variable_capacity_weight", index, -1.0))
            .intValue());
    lparConfigDev.put("cappingMode", getDataByColAndIndex(lparConfig, "mode", index, ""));
    lparConfigDev.put("shareMode", getDataByColAndIndex(lparConfig, "type", index, ""));
    lparConfigDev.put("smt", getDataByColAndIndex(lparConfig, "smt", index, ""));

    lparConfigDev.put("interval", intervalInSec);
    lparConfigDev.put("cpusInPool", ((Number) getDataByColAndIndex(lparConfig, "active_cpus_in_pool",
        index, -1.0)).intValue());

    lparConfigDev.put("sharedPoolID",
        ((Number) getDataByColAndIndex(lparConfig, "shared_pool_id", index, -1.0)).intValue());

    // Unlike cpu_data, every LPAR data key is always present, with -1.0 standing for a missing or
    // empty series.
    Map lparDataMap = new LinkedHashMap();
    Series app =
        (Series) getMetricData("/Model/Lpar/Data/app", object, interval, queryProps);
    Series perEntc =
        (Series) getMetricData("/Model/Lpar/Data/%entc", object, interval, queryProps);
    Series physc =
        (Series) getMetricData("/Model/Lpar/Data/physc", object, interval, queryProps);
    Series perUser =
        (Series) getMetricData("/Model/Lpar/Data/%usr", object, interval, queryProps);
    Series perSys =
        (Series) getMetricData("/Model/Lpar/Data/%sys", object, interval, queryProps);

    if (app != null && app.hasData()) {
      lparDataMap.put("app", app.getAverage());
    } else {
      lparDataMap.put("app", -1.0);
    }
    if (perEntc != null && perEntc.hasData()) {
      lparDataMap.put("%entc", perEntc.getAverage());
    } else {
      lparDataMap.put("%entc", -1.0);
    }

    if (physc != null && physc.hasData()) {
      lparDataMap.put("physc", physc.getAverage());
    } else {
      lparDataMap.put("physc", -1.0);
    }
    if (perUser != null && perUser.hasData()) {
      lparDataMap.put("%usr", perUser.getAverage());
    } else {
      lparDataMap.put("%usr", -1.0);
    }
    if (perSys != null && perSys.hasData()) {
      lparDataMap.put("%sys", perSys.getAverage());
    } else {
      lparDataMap.put("%sys", -1.0);
    }

    lparConfigDev.put("ibm_lpar_data", lparDataMap);

    // cpu data
    Map cpuData = buildCpuData(platformType, object, interval, queryProps);
    // buildCpuData passes the partition's platform type, so the Windows per-processor branch never
    // applies here.
    lparConfigDev.put("cpu_data", cpuData);


    Map ioDefinition = buildIOSection(object, interval, platformType, queryProps);
    lparConfigDev.put("io_definition", ioDefinition);

    // Workloads are built with the partition as object. buildWorkloadSection also leaves
    // "workload" in queryProps for later queries.
    if (!workloadSet.equals(DISCOVER) && workloadConfig != null && workloadConfig.hasData()) {
      Map workloadDefinition =
          buildWorkloadSection(workloadConfig, workloadSet, object, interval, queryProps);

      lparConfigDev.put("workload_definition", workloadDefinition);
    }
    return lparConfigDev;
  }

  /**
   * Same output shape as buildLparDefSection, but the settings are read from the map that
   * createLparConfiguration filled. The Number casts rely on that map always having these keys,
   * which it sets with -1 defaults.
   */
  private Map buildLparDefSectionWithMap(Map<String, Object> lparConfigMap, AnObject object,
      Interval interval, String platformType, TableData workloadConfig, String workloadSet,
      Map<String, Object> queryProps) throws Exception {
    Map lparConfigDev = new LinkedHashMap();

    lparConfigDev.put("lparName", lparConfigMap.get("lparName"));
    lparConfigDev.put("sysModel", lparConfigMap.get("sysModel"));
    lparConfigDev.put("osRelease", lparConfigMap.get("osRelease"));

    // svrCnt is optional in the map, so it is written only when svrcnt had data.
    if (lparConfigMap.get("svrCnt") != null) {
      lparConfigDev.put("svrCnt", ((Number) lparConfigMap.get("svrCnt")).intValue());
    }

    // intValue on the stored Integer values leaves them unchanged. It only makes the JSON type
    // consistent.
    lparConfigDev.put("virtCPU", ((Number) lparConfigMap.get("virtCPU")).intValue());
    lparConfigDev.put("entCapacity", lparConfigMap.get("entCapacity"));
    lparConfigDev.put("capacityWeight",
        ((Number) lparConfigMap.get("capacityWeight")).intValue());
    lparConfigDev.put("cappingMode", lparConfigMap.get("cappingMode"));
    lparConfigDev.put("shareMode", lparConfigMap.get("shareMode"));
    lparConfigDev.put("smt", lparConfigMap.get("smt"));

    lparConfigDev.put("interval", lparConfigMap.get("interval"));
    lparConfigDev.put("cpusInPool", ((Number) lparConfigMap.get("cpusInPool")).intValue());

    lparConfigDev.put("sharedPoolID", ((Number) lparConfigMap.get("sharedPoolID")).intValue());

    Map lparDataMap = new LinkedHashMap();
    Series app =
        (Series) getMetricData("/Model/Lpar/Data/app", object, interval, queryProps);
    Series perEntc =
        (Series) getMetricData("/Model/Lpar/Data/%entc", object, interval, queryProps);
    Series physc =
        (Series) getMetricData("/Model/Lpar/Data/physc", object, interval, queryProps);
    Series perUser =
        (Series) getMetricData("/Model/Lpar/Data/%usr", object, interval, queryProps);
    Series perSys =
        (Series) getMetricData("/Model/Lpar/Data/%sys", object, interval, queryProps);

    if (app != null && app.hasData()) {
      lparDataMap.put("app", app.getAverage());
    } else {
      lparDataMap.put("app", -1.0);
    }
    if (perEntc != null && perEntc.hasData()) {
      lparDataMap.put("%entc", perEntc.getAverage());
    } else {
      lparDataMap.put("%entc", -1.0);
    }

    if (physc != null && physc.hasData()) {
      lparDataMap.put("physc", physc.getAverage());
    } else {
      lparDataMap.put("physc", -1.0);
    }
    if (perUser != null && perUser.hasData()) {
      lparDataMap.put("%usr", perUser.getAverage());
    } else {
      lparDataMap.put("%usr", -1.0);
    }
    if (perSys != null && perSys.hasData()) {
      lparDataMap.put("%sys", perSys.getAverage());
    } else {
      lparDataMap.put("%sys", -1.0);
    }

    lparConfigDev.put("ibm_lpar_data", lparDataMap);

    // cpu data
    Map cpuData = buildCpuData(platformType, object, interval, queryProps);
    lparConfigDev.put("cpu_data", cpuData);

    Map ioDefinition = buildIOSection(object, interval, platformType, queryProps);
    lparConfigDev.put("io_definition", ioDefinition);

    if (!workloadSet.equals(DISCOVER) && workloadConfig != null && workloadConfig.hasData()) {
      Map workloadDefinition =
          buildWorkloadSection(workloadConfig, workloadSet, object, interval, queryProps);

      lparConfigDev.put("workload_definition", workloadDefinition);
    }
    return lparConfigDev;
  }

  /**
   * Builds vmware_definition for a host. It holds host-level data (svrCnt, interval, vmm_data,
   * vmm_io_device) and a vmware_vm list built from vmMap. Each metric is one SeriesArray with a
   * series per host or VM name, looked up by name.
   */
  private Map buildVmwareSection(Map<String, Map<String, Object>> vmMap, AnObject system,
      Interval ivl, Map<String, Object> queryProps) throws Exception {
    Map vmwareHostConfig = new LinkedHashMap();
    String hostName = system.getName();
    vmwareHostConfig.put("hostName", hostName.toLowerCase());

    Series virtualServerCount =
        (Series) getMetricData("/Model/VMware/Data/onlinecpu", system, ivl, queryProps);

    // -1 marks a host without onlinecpu data.
    if (virtualServerCount != null && virtualServerCount.hasData()) {
      vmwareHostConfig.put("svrCnt", Double.valueOf(virtualServerCount.getAvg()).intValue());
    } else {
      vmwareHostConfig.put("svrCnt", -1);
    }

    // The host interval is the average of the series named after the host, and otherwise the
    // shared intervalInSec.
    SeriesArray intervalByVM =
        (SeriesArray) getMetricData("/Model/VMware/Data/intervalByVM", system, ivl, queryProps);
    double intvl = intervalInSec;
    Series s = intervalByVM.getSeries(hostName);
    if (s != null && s.hasData()) {
      intvl = s.getAvg();
    }
    vmwareHostConfig.put("interval", intvl);

    SeriesArray perBusy =
        (SeriesArray) getMetricData("/Model/VMware/Data/%busy", system, ivl, queryProps);
    SeriesArray perVBusy =
        (SeriesArray) getMetricData("/Model/VMware/Data/%vbusy", system, ivl, queryProps);
    SeriesArray ready =
        (SeriesArray) getMetricData("/Model/VMware/Data/ready", system, ivl, queryProps);
    SeriesArray syssec =
        (SeriesArray) getMetricData("/Model/VMware/Data/syssec", system, ivl, queryProps);
    SeriesArray usedsec =
        (SeriesArray) getMetricData("/Model/VMware/Data/usedsec", system, ivl, queryProps);
    SeriesArray waitsec =
        (SeriesArray) getMetricData("/Model/VMware/Data/waitsec", system, ivl, queryProps);


    // The host's own series are matched case-sensitively. vmm_data is left out when none matched.
    Map vmHostData = new LinkedHashMap();
    addDataToJsonMap(perBusy, "%busy", hostName, vmHostData);
    addDataToJsonMap(perVBusy, "%vbusy", hostName, vmHostData);
    addDataToJsonMap(ready, "ready", hostName, vmHostData);
    addDataToJsonMap(syssec, "syssec", hostName, vmHostData);
    addDataToJsonMap(usedsec, "usedsec", hostName, vmHostData);
    addDataToJsonMap(waitsec, "waitsec", hostName, vmHostData);


    // An empty host map is dropped rather than written as {}.
    if (!vmHostData.isEmpty()) {
      vmwareHostConfig.put("vmm_data", vmHostData);
    }

    TableData vmwareIoConfig =
        (TableData) getMetricData("/Model/VMware/IO/Config", system, ivl, queryProps);
    TableData ioIos =
        (TableData) getMetricData("/Model/VMware/IO/Data/ios", system, ivl, queryProps);

    TableData ioAvresp =
        (TableData) getMetricData("/Model/VMware/IO/Data/avresp", system, ivl, queryProps);

    TableData ioReads =
        (TableData) getMetricData("/Model/VMware/IO/Data/reads", system, ivl, queryProps);

    TableData ioWrites =
        (TableData) getMetricData("/Model/VMware/IO/Data/writes", system, ivl, queryProps);

    TableData ioKb = (TableData) getMetricData("/Model/VMware/IO/Data/kb", system, ivl, queryProps);

    TableData ioKbRead =
        (TableData) getMetricData("/Model/VMware/IO/Data/kbRead", system, ivl, queryProps);

    TableData ioKbWrite =
        (TableData) getMetricData("/Model/VMware/IO/Data/kbWrite", system, ivl, queryProps);

    // IO devices are looked up only when the IO config exists. The stat tables may each be null
    // and are then skipped.
    if (vmwareIoConfig != null) {
      JSONArray vmmIo =
          buildVmwareIo(hostName, vmwareIoConfig, ioIos, ioAvresp, ioReads, ioWrites, ioKb,
              ioKbRead, ioKbWrite);
      if (!vmmIo.isEmpty()) {
        vmwareHostConfig.put("vmm_io_device", vmmIo);
      }
    }

    // vmMap is a HashMap, so the order of VMs in the output is not defined.
    JSONArray vms = new JSONArray();
    for (String name : vmMap.keySet()) {
      if (name.equals(hostName))
        continue;

      Map vmConfig = new LinkedHashMap();
      Map vmGuestData = new LinkedHashMap();

      // usedsec decides whether a VM is exported at all. A VM without it is logged at debug level
      // and left out.
      addVMDataToJsonMap(usedsec, "usedsec", name, vmGuestData);
      if (!vmGuestData.containsKey("usedsec")) {
        String message =
            "Model Export: VM " + name.toLowerCase() + " missing \"usedsec\" CPU metric";
        logger.debug(message);
        getViewLogger().debug(message);
        continue;
      }

      addVMDataToJsonMap(perBusy, "%busy", name, vmGuestData);
      addVMDataToJsonMap(perVBusy, "%vbusy", name, vmGuestData);
      addVMDataToJsonMap(ready, "ready", name, vmGuestData);
      addVMDataToJsonMap(syssec, "syssec", name, vmGuestData);
      addVMDataToJsonMap(waitsec, "waitsec", name, vmGuestData);

      vmConfig.put("vm_data", vmGuestData);
      vmConfig.put("vmName", name.toLowerCase());

      // vmProp is never null here, because the name comes from vmMap's own keys.
      Map<String, Object> vmProp = vmMap.get(name);
      vmConfig.put("osRelease", (String) vmProp.get("osRelease"));

      // null and the "" default from buildVMMap both count as missing and give -1. Numbers are
      // truncated, for example 2.0 gives 2. cpuRes keeps its fraction as a double.
      Object virtCPU = vmProp.get("virtCPU");
      if (virtCPU != null && !(virtCPU instanceof String)) {
        vmConfig.put("virtCPU", ((Number) virtCPU).intValue());
      } else {
        vmConfig.put("virtCPU", -1);
      }

      Object cpuRes = vmProp.get("cpuRes");
      if (cpuRes != null && !(cpuRes instanceof String)) {
        vmConfig.put("cpuRes", ((Number) cpuRes).doubleValue());
      } else {
        vmConfig.put("cpuRes", -1.0);
      }

      Object cpuShares = vmProp.get("cpuShares");
      if (cpuShares != null && !(cpuShares instanceof String)) {
        vmConfig.put("cpuShares", ((Number) cpuShares).intValue());
      } else {
        vmConfig.put("cpuShares", -1);
      }

      Object cpuLimit = vmProp.get("cpuLimit");
      if (cpuLimit != null && !(cpuLimit instanceof String)) {
        vmConfig.put("cpuLimit", ((Number) cpuLimit).intValue());
      } else {
        vmConfig.put("cpuLimit", -1);
      }

      vmConfig.put("htSharing", (String) vmProp.get("htSharing"));
      // Unlike the host, a VM without an interval series gets -1.0, not the shared interval.
      intvl = -1.0;
      s = intervalByVM.getSeries(name);
      if (s != null && s.hasData()) {
        intvl = s.getAvg();
      }
      vmConfig.put("interval", intvl);

      // The value is truncated to int and then integer-divided by 1024. For example, 4096 gives 4
      // and 1500 gives 1.
      Object memory = vmProp.get("memory");
      if (memory != null && !(memory instanceof String)) {
        vmConfig.put("memory", ((Number) memory).intValue() / 1024);
      } else {
        vmConfig.put("memory", -1);
      }

      // Per-VM devices come from the same IO config, filtered by the VM's name.
      if (vmwareIoConfig != null) {
        JSONArray vmIo =
            buildVmwareIo(name, vmwareIoConfig, ioIos, ioAvresp, ioReads, ioWrites, ioKb, ioKbRead,
                ioKbWrite);
        if (!vmIo.isEmpty()) {
          vmConfig.put("vm_io_device", vmIo);
        }
      }

      vms.add(vmConfig);
    }
    vmwareHostConfig.put("vmware_vm", vms);
    return vmwareHostConfig;
  }

  /**
   * Collects the IO devices of one host or VM: config rows whose trimmed "Virtual Machine" equals
   * name, with each name:ioName pair kept only once. Each stats table adds one averaged value to
   * the device.
   */
  private JSONArray buildVmwareIo(String name, TableData vmwareIoConfig, TableData ioIos,
      TableData ioAvresp, TableData ioReads, TableData ioWrites, TableData ioKb,
      TableData ioKbRead, TableData ioKbWrite) {
    JSONArray vmmIo = new JSONArray();
    Set<String> ioNames = new HashSet<String>();

    // For example, rows ("vm1", "d0"), ("vm1", "d0") and ("vm2", "d1") with name "vm1" give a
    // single device "d0".
    for (int i = 0; i < vmwareIoConfig.getRowCount(); i++) {
      String vmName = (String) vmwareIoConfig.getCell(i, "Virtual Machine");
      if (name.equals(vmName.trim())) {
        String ioName = (String) vmwareIoConfig.getCell(i, "ioName");
        // The key includes the VM name, so the same disk name under different VMs stays separate.
        if (!ioNames.contains(name + ":" + ioName)) {
          // track disk by VM name to prevent duplicates
          ioNames.add(name + ":" + ioName);
          Map ioConfigDev = new LinkedHashMap();
          ioConfigDev.put("ioName", ioName);

          ioConfigDev.put("ioVendor", vmwareIoConfig.getCell(i, "ioVendor") != null ?
                  vmwareIoConfig.getCell(i, "ioVendor") : "");
          ioConfigDev.put("ioProduct", vmwareIoConfig.getCell(i, "ioProduct") != null ?
                  vmwareIoConfig.getCell(i, "ioProduct") : "");
          ioConfigDev.put("ioClass", vmwareIoConfig.getCell(i, "ioClass") != null ?
                  vmwareIoConfig.getCell(i, "ioClass") : "");
          ioConfigDev.put("ioPath", vmwareIoConfig.getCell(i, "ioPath") != null ?
                  vmwareIoConfig.getCell(i, "ioPath") : "");

          // svrCnt is 1 unless the cell holds a Number, which is truncated, or a String, which is
          // parsed.
          if (vmwareIoConfig.getCell(i, "svrCnt") != null) {
            Object svrCnt = vmwareIoConfig.getCell(i, "svrCnt");
            if (svrCnt instanceof Number) {
              ioConfigDev.put("svrCnt", ((Number) svrCnt).intValue());
            } else if (svrCnt instanceof String) {
              // A numeric string such as "4" gives 4. A non-numeric string throws
              // NumberFormatException, which ends the export through evaluateEx's catch.
              ioConfigDev.put("svrCnt",
                  Integer.parseInt((String) vmwareIoConfig.getCell(i, "svrCnt")));
            } else {
              ioConfigDev.put("svrCnt", 1);
            }
          } else {
            ioConfigDev.put("svrCnt", 1);
          }

          // Each stat is added only when its table exists and a row matches. Missing stats are
          // left out rather than set to -1.
          if (ioIos != null) {
            putVmwareIoStat(name, ioName, "ios", ioIos, ioConfigDev);
          }
          if (ioAvresp != null) {
            putVmwareIoStat(name, ioName, "avresp", ioAvresp, ioConfigDev);
          }
          if (ioReads != null) {
            putVmwareIoStat(name, ioName, "reads", ioReads, ioConfigDev);
          }
          if (ioWrites != null) {
            putVmwareIoStat(name, ioName, "writes", ioWrites, ioConfigDev);
          }
          if (ioKb != null) {
            putVmwareIoStat(name, ioName, "kb", ioKb, ioConfigDev);
          }
          if (ioKbRead != null) {
            putVmwareIoStat(name, ioName, "kbRead", ioKbRead, ioConfigDev);
          }
          if (ioKbWrite != null) {
            putVmwareIoStat(name, ioName, "kbWrite", ioKbWrite, ioConfigDev);
          }
          vmmIo.add(ioConfigDev);
        }
      }
    }
    return vmmIo;
  }

  /**
   * Copies fieldName from the first row whose "Virtual Machine" and "Disk" equal the names
   * exactly, without trimming. The scan stops at that first match even when its cell is null, so
   * later duplicate rows are never read.
   */
  private void putVmwareIoStat(String name, String ioDevName, String fieldName, TableData data,
      Map ioConfigDev) {
    for (int i = 0; i < data.getRowCount(); i++) {
      String vmName = (String) data.getCell(i, "Virtual Machine");
      String ioName = (String) data.getCell(i, "Disk");
      if (name.equals(vmName) && ioDevName.equals(ioName)) {
        if (data.getCell(i, fieldName) != null)
          ioConfigDev.put(fieldName, ((Number) data.getCell(i, fieldName)).doubleValue());
        break;
      }
    }
  }

  /**
   * Builds io_definition. Disks come from the series names of /Model/IO/Data/%busy, and a disk is
   * kept only when /Model/IO/Config has a row with a matching "name" or "name2". Controllers are
   * then added from config rows of class "controller". Every value is an average over the
   * interval, and interval is the shared intervalInSec.
   */
  private Map buildIOSection(AnObject object, Interval interval, String platformType,
      Map<String, Object> queryProps) throws Exception {
    @SuppressWarnings("unchecked")
    Collection<String> systemModules = (Collection<String>) object.getProperty("modules");

    Map ioDefinition = new LinkedHashMap();

    // Callers must have set intervalInSec first. For host partitions it is the partition's BSP
    // interval.
    ioDefinition.put("interval", intervalInSec);

    JSONArray ioDevice = new JSONArray();

    // Every metric may be null when undefined. addDataToJsonMap ignores null arrays, and the loop
    // below skips a null perBusy.
    TableData ioConfig =
        (TableData) getMetricData("/Model/IO/Config", object, interval, queryProps);

    SeriesArray perBusy =
        (SeriesArray) getMetricData("/Model/IO/Data/%busy", object, interval, queryProps);

    SeriesArray rwPerS =
        (SeriesArray) getMetricData("/Model/IO/Data/ios", object, interval, queryProps);

    SeriesArray avQue =
        (SeriesArray) getMetricData("/Model/IO/Data/avque", object, interval, queryProps);

    SeriesArray avServ =
        (SeriesArray) getMetricData("/Model/IO/Data/avserv", object, interval, queryProps);

    SeriesArray avWait =
        (SeriesArray) getMetricData("/Model/IO/Data/avwait", object, interval, queryProps);

    SeriesArray avResp =
        (SeriesArray) getMetricData("/Model/IO/Data/avresp", object, interval, queryProps);

    SeriesArray reads =
        (SeriesArray) getMetricData("/Model/IO/Data/reads", object, interval, queryProps);

    SeriesArray writes =
        (SeriesArray) getMetricData("/Model/IO/Data/writes", object, interval, queryProps);

    SeriesArray kb =
        (SeriesArray) getMetricData("/Model/IO/Data/kb", object, interval, queryProps);

    SeriesArray kbRead =
        (SeriesArray) getMetricData("/Model/IO/Data/kbRead", object, interval, queryProps);

    SeriesArray kbWrite =
        (SeriesArray) getMetricData("/Model/IO/Data/kbWrite", object, interval, queryProps);

    SeriesArray reduction_count =
        (SeriesArray) getMetricData("/Model/IO/Data/reduction_count", object, interval, queryProps);

    // Without %busy data no disks are listed, though controllers from the config are still added
    // below.
    for (int i = 0; perBusy != null && i < perBusy.getItems().size(); i++) {
      if (perBusy != null && perBusy.hasData()) {
        String ioName = perBusy.getSeries(i).getName().trim();
        boolean found = false;
        Map ioConfigDev = new LinkedHashMap();
        int serverCount = 1;

        // Stops at the first config row that matches, which supplies vendor, product, class and
        // the "controller" column as ioPath.
        if (ioConfig != null) {
          for (int j = 0; j < ioConfig.getRowCount(); j++) {
            String devName = (String) ioConfig.getCell(j, "name");
            String devName2 = (String) ioConfig.getCell(j, "name2");
            // found is passed in and returned unchanged when there is no match. The loop breaks on
            // the first match, so each test effectively covers one row.
            found = findIODevName(ioName, found, devName, devName2);

            // On Windows, also try the first word of the device name with a "Disk" prefix.
            if (!found && platformType.equalsIgnoreCase("Windows") && !ioName.isEmpty()) {
              // For example, a series "0 C:" becomes "Disk0" and is matched against name and
              // name2.
              String shortIOName = ioName.split(" ")[0];
              found = findIODevName("Disk" + shortIOName, found, devName, devName2);
            }

            if (found) {
              ioConfigDev.put("ioName", ioName);

              ioConfigDev.put("ioVendor",
                  ioConfig.getCell(j, "vendor") != null ? ioConfig.getCell(j, "vendor") : "");
              ioConfigDev.put("ioProduct",
                  ioConfig.getCell(j, "product") != null ? ioConfig.getCell(j, "product") : "");
              ioConfigDev.put("ioClass",
                  ioConfig.getCell(j, "class") != null ? ioConfig.getCell(j, "class") : "");
              ioConfigDev.put("ioPath", ioConfig.getCell(j, "controller") != null ?
                      ioConfig.getCell(j, "controller") : "");

              break;
            }
          }
        }

        if (!found) {
          // devices missing from the configuration are excluded from the abr file
          logger.debug("Disk was not found. Partitions and Disks not found are now excluded from ABR.");
        }

        // Outside Windows, svrCnt is the last value of the device's reduction_count series,
        // truncated. For example, 2.0 gives 2, and it stays 1 without that series.
        if (!platformType.equalsIgnoreCase("Windows") && !ioName.isEmpty()
            && reduction_count != null) {
          Series s = reduction_count.getSeries(ioName);
          if (s != null && s.hasData()) {
            serverCount = Double.valueOf(s.getLast().getValue()).intValue();
          }
        }
        // For a device not found in the config, ioConfigDev still gets svrCnt, but the device is
        // dropped below.
        ioConfigDev.put("svrCnt", serverCount);

        // Series lookups here are case-sensitive. A stat is left out when its series is missing.
        Map ioDataMap = new LinkedHashMap();
        addDataToJsonMap(perBusy, "%busy", ioName, ioDataMap);
        addDataToJsonMap(rwPerS, "ios", ioName, ioDataMap);
        addDataToJsonMap(avQue, "avque", ioName, ioDataMap);
        addDataToJsonMap(avServ, "avserv", ioName, ioDataMap);
        addDataToJsonMap(avWait, "avwait", ioName, ioDataMap);
        addDataToJsonMap(avResp, "avresp", ioName, ioDataMap);
        addDataToJsonMap(reads, "reads", ioName, ioDataMap);
        addDataToJsonMap(writes, "writes", ioName, ioDataMap);
        addDataToJsonMap(kb, "kb", ioName, ioDataMap);
        addDataToJsonMap(kbRead, "kbRead", ioName, ioDataMap);
        addDataToJsonMap(kbWrite, "kbWrite", ioName, ioDataMap);

        // Only devices matched in the configuration reach the output. Unmatched ones were logged
        // at debug level above.
        if (found) {
          ioConfigDev.put("io_data", ioDataMap);
          ioDevice.add(ioConfigDev);
        }
      }
    }

    // Disk Controllers
    if (ioConfig != null) {
      // Tracks controller names already emitted, since the config can list the same controller on
      // several rows.
      Set<String> controllerList = new HashSet<String>();

      for (int i = 0; i < ioConfig.getRowCount(); i++) {
        Map ioConfigDev = new LinkedHashMap();
        String ioClass = (String) ioConfig.getCell(i, "class");

        // Add the io devices that are disk controllers
        if (ioClass != null && ioClass.trim().equalsIgnoreCase("controller")) {
          // The class test trims and ignores case, so " Controller " also counts as a controller.
          String devName = (String) ioConfig.getCell(i, "name");

          // possible duplicate entry for disk controllers.
          if (!controllerList.contains(devName)) {
            // Controllers carry configuration only, with no io_data and a fixed svrCnt of 1.
            ioConfigDev.put("ioName", devName);
            ioConfigDev.put("ioVendor",
                ioConfig.getCell(i, "vendor") != null ? ioConfig.getCell(i, "vendor") : "");
            ioConfigDev.put("ioProduct",
                ioConfig.getCell(i, "product") != null ? ioConfig.getCell(i, "product") : "");
            ioConfigDev.put("ioClass", ioClass != null ? ioClass : "");
            ioConfigDev.put("ioPath", ioConfig.getCell(i, "controller") != null ?
                    ioConfig.getCell(i, "controller") : "");

            ioConfigDev.put("svrCnt", 1);

            ioDevice.add(ioConfigDev);
            controllerList.add(devName);
          }
        }
      }
    }

    ioDefinition.put("io_device", ioDevice);

    return ioDefinition;
  }

  /**
   * Compares trimmed name and then trimmed name2 against ioName exactly. It returns the incoming
   * found value when neither matches, so a true input stays true.
   */
  private boolean findIODevName(String ioName, boolean found, String devName, String devName2) {
    if (devName != null && devName.trim().equals(ioName)) {
      found = true;
    } else if (devName2 != null && devName2.trim().equals(ioName)) {
      found = true;
    }
    return found;
  }

  /**
   * Stores the average of the series named devName when it exists and has data. A null array, a
   * missing series or an empty series leaves dataMap unchanged. caseSensitive is passed on to the
   * name lookup.
   */
  private void addDataToJsonMap(SeriesArray sa, String field, String devName, Map dataMap,
      boolean caseSensitive) {
    if (sa != null) {
      Series s = sa.getSeries(devName, caseSensitive);
      if (s != null && s.hasData()) {
        dataMap.put(field, s.getAvg());
      }
    }
  }

  /**
   * Device and host lookups use exact-case names.
   */
  private void addDataToJsonMap(SeriesArray sa, String field, String devName, Map dataMap) {
    addDataToJsonMap(sa, field, devName, dataMap, true);
  }

  /**
   * Tries the exact VM name first and then its lower-case form. For example, "WebVM" is tried and
   * then "webvm". Nothing is added when neither has data.
   */
  private void addVMDataToJsonMap(SeriesArray sa, String field, String vmName, Map dataMap) {
    if (sa != null) {
      Series s = sa.getSeries(vmName);
      // fall back to the lowercase VM name
      if (null == s)
        s = sa.getSeries(vmName.toLowerCase());
      if (s != null && s.hasData()) {
        dataMap.put(field, s.getAvg());
      }
    }
  }

  private void addLastDataToJsonMap(SeriesArray sa, String field, String devName, Map dataMap) {
    Series s = sa.getSeries(devName);
    if (s != null && s.hasData()) {
      dataMap.put(field, s.getLast().getValue());
    }
  }

  /**
   * Builds workload_definition for one workload set. interval is the sum of Agent_WARP_Interval,
   * or of WARP_Interval when that is missing or empty, or -1.0. Each config row of the chosen set
   * becomes one workload with averaged data.
   */
  private Map buildWorkloadSection(TableData workloadConfig, String workloadSet, AnObject object,
      Interval interval, Map<String, Object> queryProps) throws Exception {
    Map workloadDefinition = new LinkedHashMap();
    // A non-null but empty WARP_Interval still passes the null check below, and its sum is used.
    Data intervalData =
        getMetricData("/Model/Workload/Agent_WARP_Interval", object, interval, queryProps);

    if (intervalData == null || intervalData.isEmpty()) {
      intervalData = getMetricData("/Model/Workload/WARP_Interval", object, interval, queryProps);
    }
    if (intervalData != null) {
      workloadDefinition.put("interval", intervalData.getSum());
    } else {
      workloadDefinition.put("interval", -1.0);
    }

    JSONArray workloads = new JSONArray();
    // Writes the set into the caller's queryProps before the data queries. The map is shared for
    // the rest of the evaluation, so later queries also carry "workload", for example for further
    // partitions.
    queryProps.put("workload", workloadSet);

    SeriesArray perCPU =
        (SeriesArray) getMetricData("/Model/Workload/Data/%cpu", object, interval, queryProps);

    SeriesArray totCPU =
        (SeriesArray) getMetricData("/Model/Workload/Data/totcpu", object, interval, queryProps);

    SeriesArray sysCPU =
        (SeriesArray) getMetricData("/Model/Workload/Data/syscpu", object, interval, queryProps);

    SeriesArray userCPU =
        (SeriesArray) getMetricData("/Model/Workload/Data/usercpu", object, interval, queryProps);

    SeriesArray waitCPU =
        (SeriesArray) getMetricData("/Model/Workload/Data/waitcpu", object, interval, queryProps);

    SeriesArray eTime =
        (SeriesArray) getMetricData("/Model/Workload/Data/etime", object, interval, queryProps);

    SeriesArray avgMem =
        (SeriesArray) getMetricData("/Model/Workload/Data/avgmem", object, interval, queryProps);

    SeriesArray rss =
        (SeriesArray) getMetricData("/Model/Workload/Data/rss", object, interval, queryProps);

    SeriesArray prss =
        (SeriesArray) getMetricData("/Model/Workload/Data/prss", object, interval, queryProps);

    SeriesArray pio =
        (SeriesArray) getMetricData("/Model/Workload/Data/pio", object, interval, queryProps);

    SeriesArray majflt =
        (SeriesArray) getMetricData("/Model/Workload/Data/majflt", object, interval, queryProps);

    SeriesArray reads =
        (SeriesArray) getMetricData("/Model/Workload/Data/reads", object, interval, queryProps);

    SeriesArray writes =
        (SeriesArray) getMetricData("/Model/Workload/Data/writes", object, interval, queryProps);

    SeriesArray readBytes =
        (SeriesArray) getMetricData("/Model/Workload/Data/readBytes", object, interval, queryProps);

    SeriesArray writeBytes = (SeriesArray) getMetricData("/Model/Workload/Data/writeBytes", object,
        interval, queryProps);

    SeriesArray lioch =
        (SeriesArray) getMetricData("/Model/Workload/Data/lioch", object, interval, queryProps);

    SeriesArray pStart =
        (SeriesArray) getMetricData("/Model/Workload/Data/pstart", object, interval, queryProps);

    SeriesArray pOnGoing =
        (SeriesArray) getMetricData("/Model/Workload/Data/pongoing", object, interval, queryProps);

    SeriesArray pComplete =
        (SeriesArray) getMetricData("/Model/Workload/Data/pcomplete", object, interval, queryProps);

    // Keeps only rows whose Workload_Set equals the set exactly. Each row becomes one entry, so a
    // workload listed twice appears twice.
    for (int i = 0; i < workloadConfig.getRowCount(); i++) {
      if (workloadConfig.getCell(i, "Workload_Set").equals(workloadSet)) {
        Map workload = new LinkedHashMap();
        String workloadName = (String) workloadConfig.getCell(i, "Workload");
        // For example, set "Std" and workload "db" give wlName "Std:db".
        workload.put("wlName", workloadSet + ":" + workloadName);

        Map workloadDataMap = new LinkedHashMap();

        // Workload series are matched ignoring case, unlike device series.
        addDataToJsonMap(perCPU, "%cpu", workloadName, workloadDataMap, false);
        addDataToJsonMap(totCPU, "totcpu", workloadName, workloadDataMap, false);
        addDataToJsonMap(sysCPU, "syscpu", workloadName, workloadDataMap, false);
        addDataToJsonMap(userCPU, "usercpu", workloadName, workloadDataMap, false);
        addDataToJsonMap(waitCPU, "waitcpu", workloadName, workloadDataMap, false);
        addDataToJsonMap(eTime, "etime", workloadName, workloadDataMap, false);
        addDataToJsonMap(avgMem, "avgmem", workloadName, workloadDataMap, false);
        addDataToJsonMap(rss, "rss", workloadName, workloadDataMap, false);
        addDataToJsonMap(prss, "prss", workloadName, workloadDataMap, false);
        addDataToJsonMap(pio, "pio", workloadName, workloadDataMap, false);
        addDataToJsonMap(majflt, "majflt", workloadName, workloadDataMap, false);
        addDataToJsonMap(reads, "reads", workloadName, workloadDataMap, false);
        addDataToJsonMap(writes, "writes", workloadName, workloadDataMap, false);
        addDataToJsonMap(readBytes, "readBytes", workloadName, workloadDataMap, false);
        addDataToJsonMap(writeBytes, "writeBytes", workloadName, workloadDataMap, false);
        addDataToJsonMap(lioch, "lioch", workloadName, workloadDataMap, false);
        addDataToJsonMap(pStart, "pstart", workloadName, workloadDataMap, false);
        addDataToJsonMap(pOnGoing, "pongoing", workloadName, workloadDataMap, false);
        addDataToJsonMap(pComplete, "pcomplete", workloadName, workloadDataMap, false);

        workload.put("workload_data", workloadDataMap);

        workloads.add(workload);
      }
    }
    workloadDefinition.put("workload", workloads);
    return workloadDefinition;
  }

  /**
   * Looks the path up among the SYSTEM metrics only. A null result is logged at trace level, and
   * callers treat null as "no data".
   */
  private Metric getMetric(String path) {
    Metric m = App.getData().getMetrics(ObjectType.SYSTEM).getByPath(path);
    if (null == m)
      logger.trace("Metric: " + path + " does not exist.");
    return m;
  }

  /**
   * Adds no messages. Problems with the data are reported during evaluation instead.
   */
  @Override
  protected void validateInputs(Map<Function, Collection<ValidationMessage>> results,
      Deque<Function> ancestry) {}

  /**
   * Indents compact JSON character by character. A newline and one more level follow "{" and "[",
   * a newline follows ",", and a newline with one level less comes before "}" and "]", all only
   * outside quotes. For example, {"a":[1,2]} becomes {, "a":[, 1,, 2, ], } on separate lines,
   * nested 0, 1, 2, 2, 1 and 0 levels deep.
   */
  private String formatJsonStr(String uglyStr) {
    String newLine = System.getProperty("line.separator");

    int indent = 0;
    char[] chars = uglyStr.toCharArray();
    StringBuffer sb = new StringBuffer();
    boolean inQuote = false;

    for (char c : chars) {
      // Each quote character toggles inQuote, so braces, brackets and commas inside string values
      // do not affect layout.
      if (c == '"') {
        inQuote = !inQuote;
        sb.append(c);
      } else if (c == '[' || c == '{') {
        // The line break and indent go after the bracket, so the first member starts on the next
        // line.
        sb.append(c);
        if (!inQuote) {
          sb.append(newLine);
          indent++;
          writeIndentation(sb, indent);
        }

      } else if (c == ',') {
        sb.append(c);
        if (!inQuote) {
          sb.append(newLine);
          writeIndentation(sb, indent);
        }
      } else if (c == ']' || c == '}') {
        // A closing bracket moves to its own line one level shallower than the members it closes.
        if (!inQuote) {
          sb.append(newLine);
          indent--;
          writeIndentation(sb, indent);
        }
        sb.append(c);
      } else {
        sb.append(c);
      }
    }

    return sb.toString();
  }

  /**
   * Three spaces per level. For example, level 2 gives six spaces.
   */
  private void writeIndentation(StringBuffer sb, int indent) {
    for (int i = 0; i < indent; i++) {
      sb.append("   ");
    }
  }

  /**
   * Returns null when the metric is not defined for system objects. Otherwise it queries the data
   * layer with the same two false flags as the direct getData calls in evaluateEx.
   */
  private Data getMetricData(String metric, AnObject object, Interval interval,
      Map<String, Object> queryProps) throws Exception {
    Metric m = getMetric(metric);
    if (m == null)
      return null;

    logger.trace("Retrieving: " + m.getPath());
    return App.getData().getData(object, m, interval, queryProps, false, false);
  }

  /**
   * Adjusts the prompted properties. summary-type is offered, with options from the 'tivoli'
   * datasources, only when the chosen system lists the "Tivoli" module and the property is not
   * preset. workload-set options come from the last evaluation's discovered sets.
   */
  @Override
  public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
    Set<PropertyDef> ret = super.getRuntimeRequirements(context);
    // The system is taken from the run-time context, falling back to the value set on the object
    // property.
    AnObject system = (AnObject) context.get(OBJECT);
    if (system == null && props.get(OBJECT).isSet()) {
      PropertyDef pd = props.get(OBJECT);
      system = (AnObject) pd.getPropertyValue();
    }

    // A preset summary-type, or no known system, means the property is never prompted.
    if (system != null && !props.get("summary-type").isPreset()) {
      @SuppressWarnings("unchecked")
      Collection<String> modules = (Collection<String>) system.getProperty("modules");

      // The module test is an exact, case-sensitive match on "Tivoli".
      if (modules != null && modules.contains("Tivoli")) {
        ret.remove(props.get("summary-type"));
        Set<String> tivoliSummaryTypes = new TreeSet<>();

        // Same comma-split, exact-name datasource matching as evaluateEx. The summary types of
        // every matching 'tivoli' datasource are merged, sorted and without duplicates.
        for (String dsName : ((String) system.getProperty("datasource")).split(",")) {
          for (Datasource ds : App.getData().getDatasources().values()) {
            if (dsName.equals(ds.getName())) {
              String moduleName = ds.getType().getModule().getName().toLowerCase();
              if (moduleName.equalsIgnoreCase("tivoli")) {
                tivoliSummaryTypes.addAll(ds.getSummaryTypes());
              }
            }
          }
        }

        // setOptions changes the shared PropertyDef, so these options stay on it until the next
        // call replaces them.
        PropertyDef pd = props.get("summary-type");
        pd.setOptions(tivoliSummaryTypes);
        ret.add(pd);
      } else {
        ret.remove(props.get("summary-type"));
      }
    } else {
      ret.remove(props.get("summary-type"));
    }

    // Options are set only when the parent already requires workload-set. This method never adds
    // the property on its own.
    PropertyDef pd = props.get(WORKLOADSET);
    if (ret.contains(pd)) {
      // && binds tighter than ||, so only DISCOVER is offered when no sets are known or when the
      // single known set is DISCOVER itself. For example, {"<NONE>"} gives only DISCOVER, and
      // {"B", "A"} gives A, B, with DISCOVER offered only if discovery returned it.
      if (possibleWorkloadSets.isEmpty() || possibleWorkloadSets.size() == 1
          && possibleWorkloadSets.iterator().next().equals(DISCOVER)) {
        Set x = new TreeSet();
        x.add(DISCOVER);

        pd.setOptions(x);
      } else {
        pd.setOptions(new TreeSet<Object>(possibleWorkloadSets));
      }
      ret.add(pd);
    }

    return ret;
  }
}
