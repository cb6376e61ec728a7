/*
 * Prices a monitored system against cloud or custom instance catalogues kept in a SQL data source,
 * and recommends a cheaper instance sized from its measured utilization. evaluateEx reads the
 * system, its group, four headroom percentages and a shared container map. It reduces four inputs
 * (CPU, IO, memory, network) to their last values and passes them to calculateCost. calculateCost
 * picks the Amazon, Azure or Google path from the system's platform or Virtualization property,
 * and falls back to custom pricing when that yields no rows. Each path emits Current and
 * Recommended rows in one eight-column pricing table, and logs progress to the view logger, log4j
 * and the container's log table.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.NumberData;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableRow;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.SurveyorAPI;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class KpiCalculateEfficiencyFunction extends SimpleFunction
{
   /**
    * Function name returned by getName and used in validation and error messages.
    */
   public static final String NAME = "kpi-calculate-efficiency";
   public static final String PROP_DEF_FUNCTION_RESULT = "function_result";
   /**
    * Only pricing type this function declares; TYPES_ALL lists it as the single entry.
    */
   public static final String TYPE_COST = "Cost";
   public static final String[] TYPES_ALL = { TYPE_COST };

   /**
    * One SurveyorAPI instance is shared by every instance of this function, and all pricing
    * queries go through it.
    */
   private static SurveyorAPI api = new SurveyorAPI();
   private final static Logger logger = Logger.getLogger(KpiCalculateEfficiencyFunction.class);

   /**
    * Property names read in evaluateEx: the system being priced, its group, and the mutable
    * container map that carries state between evaluations.
    */
   private final static String OBJECT = "object";
   private final static String GROUP = "group";
   private final static String CONTAINER = "container";
   /**
    * Keys inside the container map: a running Integer count of systems that produced pricing rows,
    * and the TableData that receives log rows.
    */
   private final static String CONTAINER_SYSTEMS_ANALYZED = "systemsAnalyzed";
   private final static String CONTAINER_LOG_TABLE = "log";

   /**
    * Property names of the four headroom values, each an Integer percentage applied in the
    * getRequired* methods.
    */
   private final static String HEADROOM_CPU = "Headroom CPU";
   private final static String HEADROOM_IO = "Headroom IO";
   private final static String HEADROOM_MEMORY = "Headroom Memory";
   private final static String HEADROOM_NETWORK = "Headroom Network";

   /**
    * Container key of the Date stamped into every output and log row as the storage time.
    */
   private final static String TIME_STORAGE = "timeStorage";

   private final static String PLATFORM_AMAZON_VM = "aws_ec2"; // Amazon EC2 Instance
   private final static String PLATFORM_AZURE_VM = "azure_vm"; // Azure Virtual Machine
   private final static String PLATFORM_GOOGLE_VM = "gcp_vm"; // Google Cloud Virtual Machine

   /**
    * Property names read from the system; the PROPERTY_VALUE constants below are compared against
    * them to classify the system.
    */
   private final static String PROPERTY_VIRTUALIZATION = "Virtualization";
   private final static String PROPERTY_ENVIRONMENT = "environment";
   private final static String PROPERTY_VALUE_AMAZON_VM = "AWS_EC2_Instance";
   private final static String PROPERTY_VALUE_AZURE_VM = "Azure_Virtual_Machine";
   private final static String PROPERTY_VALUE_GOOGLE_VM = "Google_Virtual_Machine";
   /**
    * Matched case-insensitively by isPhysical; together with PROPERTY_VALUE_VIRTUAL it is also the
    * custom provider type sent to the custom pricing tables.
    */
   public final static String PROPERTY_VALUE_PHYSICAL = "Physical";
   public final static String PROPERTY_VALUE_VIRTUAL = "Virtual";

   /**
    * Column names of the table built by getPricingTable; every addRow in this class passes values
    * in exactly this order.
    */
   public final static String COLUMN_TIME = "Time";
   public final static String COLUMN_GROUP = "Group";
   public final static String COLUMN_SYSTEM = "System";
   public final static String COLUMN_MODULE = "Module";
   public final static String COLUMN_INSTANCE = "Instance";
   public final static String COLUMN_TYPE = "Type";
   public final static String COLUMN_CONFIGURATION = "Configuration";
   public final static String COLUMN_PRICE = "Price";

   /**
    * ONDEMAND and RESERVED fill the Type column for custom rows, and RECOMMENDED and CURRENT fill
    * the Configuration column for every row.
    */
   public final static String ONDEMAND = "OnDemand";
   public final static String RESERVED = "Reserved";
   public final static String RECOMMENDED = "Recommended";
   public final static String CURRENT = "Current";

   /**
    * Read once when the class loads, so a configuration change to the data source name is not seen
    * by later evaluations.
    */
   private static String kpiDatasourceName = App.getConfig().getKpiDatasourceName();

   public KpiCalculateEfficiencyFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
   {
      super(inputs, props, def);
   }

   @Override
   public String getName()
   {
      return NAME;
   }

   /**
    * Only adds a warning, so evaluation can still run with the wrong count. Input 0 is CPU, 1 is
    * IO, 2 is memory and 3 is network, as evaluateEx reads them by index.
    */
   @Override
   protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
   {
      // Validate the number of inputs
      if (inputs.size() != 4)
         getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " requires four inputs.", this));
   }

   /**
    * Runs the function.
    * 
    * @param evalContext
    *           the evaluation context used for evaluating functions.
    * @return the Data result of evaluating this function.
    * @throws com.sl.surveyor.functions.EvaluationException
    */
   @SuppressWarnings("unchecked")
   @Override
   public Data evaluateEx(Map evalContext) throws EvaluationException
   {
      // The capability check runs before any property is read or any input evaluated, so a refused
      // execution does no work and writes no log rows.
      ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
      AnObject system = getPropAnObject(OBJECT, evalContext);
      AnGroup group = getPropAnGroup(GROUP, evalContext);
      Integer cpuHeadroom = getPropInteger(HEADROOM_CPU, evalContext);
      Integer ioHeadroom = getPropInteger(HEADROOM_IO, evalContext);
      Integer memoryHeadroom = getPropInteger(HEADROOM_MEMORY, evalContext);
      Integer networkHeadroom = getPropInteger(HEADROOM_NETWORK, evalContext);

      // The container must hold a Date, an Integer and a TableData under these keys. The casts
      // fail on other types, and the later increment unboxes systemsAnalyzed, so it must not be
      // null.
      LinkedHashMap<String, Object> container = (LinkedHashMap<String, Object>) getPropObject(CONTAINER, evalContext);
      Date timeStorage = (Date) container.get(TIME_STORAGE);
      Integer systemsAnalyzed = (Integer) container.get(CONTAINER_SYSTEMS_ANALYZED);
      TableData logTable = (TableData) container.get(CONTAINER_LOG_TABLE);

      NumberData cpu = null;
      try
      {
         // getLastValue keeps the last column of the input's final table row. A NoDataException
         // leaves cpu null so pricing can go on without it; any other failure, such as a missing
         // input index or a non-Double cell, becomes an EvaluationException.
         cpu = getLastValue(inputs.get(0).evaluate(evalContext, getViewLogger()));
      } catch (Exception e)
      {
         if (e instanceof NoDataException)
         {
            String msg = system.getName() + " has no cpu performance data";
            logger.debug(msg, e);
            getViewLogger().debug(msg);
            // Log rows hold the current time, the storage time, group, system, the "Efficiency"
            // tag, the resource, a level and the message, in that order.
            logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "CPU", "WARN", msg));
         } else
            throw new EvaluationException(this, "The function " + getName() + " requires one CPU NumberData input");
      }
      NumberData io = null;
      try
      {
         // Same handling as for CPU, applied to input 1; a missing IO value only removes the IO
         // filter from the Amazon recommendation query.
         io = getLastValue(inputs.get(1).evaluate(evalContext, getViewLogger()));
      } catch (Exception e)
      {
         if (e instanceof NoDataException)
         {
            String msg = system.getName() + " has no io performance data";
            logger.debug(msg, e);
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "IO", "WARN", msg));
         } else
            throw new EvaluationException(this, "The function " + getName() + " requires one IO NumberData input");
      }
      NumberData memory = null;
      try
      {
         // Input 2; a null memory value blocks the custom fallback in calculateCost, which needs
         // both CPU and memory.
         memory = getLastValue(inputs.get(2).evaluate(evalContext, getViewLogger()));
      } catch (Exception e)
      {
         if (e instanceof NoDataException)
         {
            String msg = system.getName() + " has no memory performance data";
            logger.debug(msg, e);
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "Memory", "WARN", msg));
         } else
            throw new EvaluationException(this, "The function " + getName() + " requires one Memory NumberData input");
      }
      NumberData network = null;
      try
      {
         // Input 3; as with IO, only the Amazon path uses network data.
         network = getLastValue(inputs.get(3).evaluate(evalContext, getViewLogger()));
      } catch (Exception e)
      {
         if (e instanceof NoDataException)
         {
            String msg = system.getName() + " has no network performance data";
            logger.debug(msg, e);
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "Network", "WARN", msg));
         } else
            throw new EvaluationException(this, "The function " + getName() + " requires one Network NumberData input");
      }

      // Any of the four values may be null here; calculateCost decides which pricing path still
      // has enough data.
      TableData tableData = calculateCost(system, group, cpu, io, memory, network, cpuHeadroom, ioHeadroom, memoryHeadroom, networkHeadroom, timeStorage, logTable);
      if (tableData.hasData())
      {
         // Only systems that produced at least one pricing row are counted. The new count is
         // written back into the shared container so the next evaluation continues from it.
         systemsAnalyzed = systemsAnalyzed + 1;
         container.put(CONTAINER_SYSTEMS_ANALYZED, systemsAnalyzed);
      } else
      {
         // An empty result is not an exception: it is recorded as one ERROR row covering all
         // resources, and the empty table is still returned.
         logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "All", "ERROR", "Unable to calculate Efficiency"));
      }

      return tableData;
   }

   /**
    * Scans every row and keeps the last non-null Module value, so a later row overrides an earlier
    * one; returns null when the table is empty or every value is null.
    */
   public String getModule(TableData tableData)
   {
      String s = null;
      for (Iterator<List<?>> i = tableData.iterator(); i.hasNext();)
      {
         TableRow tableRow = (TableRow) i.next();
         String module = (String) tableRow.getAt(COLUMN_MODULE);
         if (null != module)
            s = module;
      }
      return s;
   }

   /**
    * Same last-non-null scan as getModule, over the Instance column.
    */
   public String getInstance(TableData tableData)
   {
      String s = null;
      for (Iterator<List<?>> i = tableData.iterator(); i.hasNext();)
      {
         TableRow tableRow = (TableRow) i.next();
         String instance = (String) tableRow.getAt(COLUMN_INSTANCE);
         if (null != instance)
            s = instance;
      }
      return s;
   }

   /**
    * Defines the layout shared by every pricing path: storage time, group, system, provider or
    * module, instance label, pricing type, Current or Recommended, and price.
    */
   private TableData getPricingTable()
   {
      TableData tableData = new TableData("Pricing");
      tableData.addColumn(COLUMN_TIME, Date.class);
      tableData.addColumn(COLUMN_GROUP, String.class);
      tableData.addColumn(COLUMN_SYSTEM, String.class);
      tableData.addColumn(COLUMN_MODULE, String.class);
      tableData.addColumn(COLUMN_INSTANCE, String.class);
      tableData.addColumn(COLUMN_TYPE, String.class);
      tableData.addColumn(COLUMN_CONFIGURATION, String.class);
      tableData.addColumn(COLUMN_PRICE, Double.class);
      return tableData;
   }

   /**
    * Sends the message to the view logger, so it shows to the viewer, and to the class logger.
    */
   private void logDebugMessage(String msg)
   {
      getViewLogger().debug(msg);
      logger.debug(msg);
   }

   private void logErrorMessage(String msg)
   {
      getViewLogger().error(msg);
      logger.error(msg);
   }

   // Doubles single quotes so that a value can be embedded in an SQL string literal
   private static String escapeSql(Object value)
   {
      // String.valueOf turns a null value into the text null rather than SQL NULL, so a missing
      // argument becomes a literal that is compared like any other string.
      return String.valueOf(value).replace("'", "''");
   }

   /**
    * Reduces a series to one number, named after the input, for the sizing calculations.
    */
   public NumberData getLastValue(Data data)
   {
      NumberData nd = new NumberData(data.getName());
      TableData td = data.toTable();
      // Each row overwrites the number, so the final row wins. For rows [t1, 40.0] and [t2, 55.0]
      // the result is 55.0. An empty table never sets a number, and a cell that is not a Double
      // throws ClassCastException.
      for (List row : td.getTableRows())
      {
         nd.setNumber((Double) row.get(row.size() - 1));
      }
      return nd;
   }

   /**
    * Sizes a resource from its utilization percentage plus a headroom percentage of that usage,
    * rounded up. It returns null if any argument is null.
    */
   private Integer getRequiredValueByUtilization(Integer configuredValue, NumberData utilization, Integer headroom)
   {
      Integer requiredValue = null;
      if (null != configuredValue && null != utilization && null != headroom)
      {
         // For 8 CPUs at 30% utilization with 20 headroom: used = 8 * 0.30 = 2.4, plus 2.4 * 0.20
         // = 0.48, giving 2.88, which rounds up to 3.
         Double usedValue = Double.valueOf(configuredValue) * (utilization.getNumber() / 100.0);
         Double usedValueWithHeadRoom = usedValue + (usedValue * (Double.valueOf(headroom) / 100));
         // Requirements never fall below one unit. For 2 CPUs at 5% with 10 headroom, 0.11 is
         // raised to 1.
         if (usedValueWithHeadRoom < 1)
            usedValueWithHeadRoom = 1d;
         requiredValue = getAsRoundedInteger(usedValueWithHeadRoom);
      }
      return requiredValue;
   }

   /**
    * Sizes a resource as a plain percentage of its configured value, with no utilization involved.
    * For IO 1000 and headroom 50 the requirement is 500; it is floored at 1 and rounded up.
    */
   private Integer getRequiredValueByHeadroom(Integer configuredValue, Integer headroom)
   {
      Integer requiredValue = null;
      if (null != configuredValue && null != headroom)
      {
         Double requiredValueDouble = Double.valueOf(configuredValue) * (Double.valueOf(headroom) / 100);
         if (requiredValueDouble < 1)
            requiredValueDouble = 1d;
         requiredValue = getAsRoundedInteger(requiredValueDouble);
      }
      return requiredValue;
   }

   /**
    * Caps the utilization-based requirement at the configured value, so a busy system is never
    * told to grow. For 4 CPUs at 90% with 20 headroom, 4.32 rounds up to 5 and is capped back to
    * 4.
    */
   public Integer getRequiredCpu(AnObject system, Integer configuredValue, NumberData utilization, Integer headroom)
   {
      Integer requiredValue = getRequiredValueByUtilization(configuredValue, utilization, headroom);
      if (null != requiredValue)
      {
         if (requiredValue > configuredValue)
            requiredValue = configuredValue;
         logDebugMessage(system.getName() + " adjusting CPU requirements from " + configuredValue + " to " + requiredValue);
      }
      return requiredValue;
   }

   /**
    * Same rule as getRequiredCpu, applied to memory. A null result, caused by any null argument,
    * skips the cap and the log line.
    */
   public Integer getRequiredMemory(AnObject system, Integer configuredValue, NumberData utilization, Integer headroom)
   {
      Integer requiredValue = getRequiredValueByUtilization(configuredValue, utilization, headroom);
      if (null != requiredValue)
      {
         if (requiredValue > configuredValue)
            requiredValue = configuredValue;
         logDebugMessage(system.getName() + " adjusting Memory requirements from " + configuredValue + " to " + requiredValue);
      }
      return requiredValue;
   }

   /**
    * Headroom-only sizing capped at the configured value. With headroom 150 a configured 10 gives
    * 15, which is capped to 10.
    */
   public Integer getRequiredIo(AnObject system, Integer configuredValue, Integer headroom)
   {
      Integer requiredValue = getRequiredValueByHeadroom(configuredValue, headroom);
      if (null != requiredValue)
      {
         if (requiredValue > configuredValue)
            requiredValue = configuredValue;
         logDebugMessage(system.getName() + " adjusting IO requirements from " + configuredValue + " to " + requiredValue);
      }
      return requiredValue;
   }

   /**
    * Same headroom-only sizing and cap as getRequiredIo, applied to network capacity.
    */
   public Integer getRequiredNetwork(AnObject system, Integer configuredValue, Integer headroom)
   {
      Integer requiredValue = getRequiredValueByHeadroom(configuredValue, headroom);
      if (null != requiredValue)
      {
         if (requiredValue > configuredValue)
            requiredValue = configuredValue;
         logDebugMessage(system.getName() + " adjusting Network requirements from " + configuredValue + " to " + requiredValue);
      }
      return requiredValue;
   }

   /**
    * Either signal is enough: a platform that isA the Amazon VM type, or the Virtualization
    * property equal to its exact, case-sensitive value.
    */
   private boolean isAmazon(AnObject system)
   {
      boolean isValid = false;
      Platform platform = system.getPlatform();
      String virtualization = (String) system.getProperty(PROPERTY_VIRTUALIZATION);
      if (null != platform && platform.isA(PLATFORM_AMAZON_VM))
         isValid = true;
      if (null != virtualization && virtualization.equals(PROPERTY_VALUE_AMAZON_VM))
         isValid = true;
      String msg = "";
      if (isValid)
         msg = system.getName() + " is a valid Amazon system";
      else
         msg = system.getName() + " is not a valid Amazon system";
      getViewLogger().debug(msg);
      return isValid;
   }

   /**
    * Same two-signal test as isAmazon, with the Azure platform type and property value.
    */
   private boolean isAzure(AnObject system)
   {
      boolean isValid = false;
      Platform platform = system.getPlatform();
      String virtualization = (String) system.getProperty(PROPERTY_VIRTUALIZATION);
      if (null != platform && platform.isA(PLATFORM_AZURE_VM))
         isValid = true;
      if (null != virtualization && virtualization.equals(PROPERTY_VALUE_AZURE_VM))
         isValid = true;
      String msg = "";
      if (isValid)
         msg = system.getName() + " is a valid Azure system";
      else
         msg = system.getName() + " is not a valid Azure system";
      getViewLogger().debug(msg);
      return isValid;
   }

   /**
    * Same two-signal test as isAmazon, with the Google platform type and property value.
    */
   private boolean isGoogle(AnObject system)
   {
      boolean isValid = false;
      Platform platform = system.getPlatform();
      String virtualization = (String) system.getProperty(PROPERTY_VIRTUALIZATION);
      if (null != platform && platform.isA(PLATFORM_GOOGLE_VM))
         isValid = true;
      if (null != virtualization && virtualization.equals(PROPERTY_VALUE_GOOGLE_VM))
         isValid = true;
      String msg = "";
      if (isValid)
         msg = system.getName() + " is a valid Google system";
      else
         msg = system.getName() + " is not a valid Google system";
      getViewLogger().debug(msg);
      return isValid;
   }

   /**
    * Unlike the cloud checks, it compares case-insensitively and looks at both Virtualization and
    * environment; either one equal to Physical is enough.
    */
   private boolean isPhysical(AnObject system)
   {
      boolean isValid = false;
      String virtualization = (String) system.getProperty(PROPERTY_VIRTUALIZATION);
      String environment = (String) system.getProperty(PROPERTY_ENVIRONMENT);
      if (null != virtualization && virtualization.equalsIgnoreCase(PROPERTY_VALUE_PHYSICAL))
         isValid = true;
      if (null != environment && environment.equalsIgnoreCase(PROPERTY_VALUE_PHYSICAL))
         isValid = true;
      String msg = "";
      if (isValid)
         msg = system.getName() + " is a valid Physical (Custom) system";
      else
         msg = system.getName() + " is a not valid Physical (Custom) system";
      getViewLogger().debug(msg);
      return isValid;
   }

   /**
    * getCurrentCpu and getCurrentMemory return Integer, so the instanceof checks hold whenever the
    * values are non-null. A system is valid when both a CPU and a memory property were found and
    * parsed as numbers.
    */
   private boolean isValidSystem(AnObject system)
   {
      boolean isValid = false;
      Object cpu = getCurrentCpu(system, true);
      Object memory = getCurrentMemory(system, true);
      if (null != cpu && null != memory && cpu instanceof Number && memory instanceof Number)
         isValid = true;
      String msg = "";
      if (isValid)
         msg = system.getName() + " is a valid system";
      else
         msg = system.getName() + " is a not valid system.  (Current CPU: " + cpu + ", Current Memory: " + memory + ")";
      getViewLogger().debug(msg);
      return isValid;
   }

   /**
    * Builds the lookup order for the current CPU count. Configured names come first, then the
    * built-in fallbacks, and the LinkedHashSet keeps that order while dropping duplicates.
    */
   private Set<String> getCpuPropertyNames()
   {
      // First store all the custom CPU property names
      Set<String> properties = new LinkedHashSet<>();
      String propertyList = App.getConfig().getKpiEfficiencyPropertiesCpu();
      // The configured value must be non-null. Commas and the whitespace around them separate
      // names, so "cpuA, cpuB" yields cpuA, cpuB, Logical_CPU_Count, procs, vcpu_count; an empty
      // setting yields one empty entry, which the loop skips.
      List<String> list = Arrays.asList(propertyList.split("\\s*,\\s*"));
      for (String prop : list)
      {
         if (null != prop && !prop.isEmpty())
            properties.add(prop);
      }
      properties.add("Logical_CPU_Count");
      properties.add("procs");
      properties.add("vcpu_count");
      return properties;
   }

   /**
    * Same ordering rule as getCpuPropertyNames, with Memory and then memory as the built-in
    * fallbacks after the configured names.
    */
   private Set<String> getMemoryPropertyNames()
   {
      // First store all the custom memory property names
      Set<String> properties = new LinkedHashSet<>();
      String propertyList = App.getConfig().getKpiEfficiencyPropertiesMemory();
      List<String> list = Arrays.asList(propertyList.split("\\s*,\\s*"));
      for (String prop : list)
      {
         if (null != prop && !prop.isEmpty())
            properties.add(prop);
      }
      properties.add("Memory");
      properties.add("memory");
      return properties;
   }

   /**
    * The first property name in lookup order with a non-null value wins; later names are still
    * visited but ignored. The value is rounded up, so a property of 3.2 gives 4.
    */
   public Integer getCurrentCpu(AnObject system, boolean log)
   {
      Object cpuProperty = null;
      Set<String> properties = getCpuPropertyNames();
      if (log)
         getViewLogger().debug(system.getName() + " is evaluating the following discovered cpu property names: " + properties);
      for (String prop : properties)
      {
         if (null == cpuProperty && null != prop)
         {
            Object testProperty = system.getProperty(prop);
            if (null != testProperty)
            {
               cpuProperty = testProperty;
               if (log)
                  getViewLogger().debug(system.getName() + " is using the following discovered cpu property name: " + prop);
            }
         }
      }
      // A missing property leaves null. A value whose text does not parse as a number also gives
      // null, with the parse error logged.
      Integer currentCpu = getAsRoundedInteger(cpuProperty);
      if (log)
         getViewLogger().debug(system.getName() + " is using the current cpu value of " + currentCpu);
      return currentCpu;
   }

   /**
    * Same first-match lookup and round-up as getCurrentCpu, over the memory property names; the
    * unit is whatever the matched property holds.
    */
   public Integer getCurrentMemory(AnObject system, boolean log)
   {
      Object memoryProperty = null;
      Set<String> properties = getMemoryPropertyNames();
      if (log)
         getViewLogger().debug(system.getName() + " is evaluating the following discovered memory property names: " + properties);
      for (String prop : properties)
      {
         if (null == memoryProperty && null != prop)
         {
            Object testProperty = system.getProperty(prop);
            if (null != testProperty)
            {
               memoryProperty = testProperty;
               if (log)
                  getViewLogger().debug(system.getName() + " is using the following discovered memory property name: " + prop);
            }
         }
      }
      Integer currentMemory = getAsRoundedInteger(memoryProperty);
      if (log)
         getViewLogger().debug(system.getName() + " is using the current memory value of " + currentMemory);
      return currentMemory;
   }

   /**
    * Parses the value's toString as a double and rounds up: 2.0 gives 2 and 2.01 gives 3. Null
    * gives null, and unparseable text gives null with an error logged.
    */
   private Integer getAsRoundedInteger(Object value)
   {
      Integer valueToReturn = null;
      try
      {
         if (value != null)
         {
            Double valueAsDouble = Double.valueOf(value.toString());
            valueToReturn = (int) Math.ceil(valueAsDouble);
         }
      } catch (Exception e)
      {
         logger.error(e);
      }
      return valueToReturn;
   }

   /**
    * Returns an empty table named Pricing when no path produces rows.
    */
   public TableData calculateCost(AnObject system, AnGroup group, NumberData cpu, NumberData io, NumberData memory, NumberData network, Integer cpuHeadroom, Integer ioHeadroom, Integer memoryHeadroom, Integer networkHeadroom, Date timeStorage, TableData logTable)
   {
      TableData tableData = new TableData("Pricing");
      // The cloud paths need at least one of the four metrics. Amazon takes precedence over Azure,
      // and Azure over Google, if more than one test matches; the tests run again below, so their
      // debug messages can repeat.
      if ((isAmazon(system) || isAzure(system) || isGoogle(system)) && (null != cpu || null != io || null != memory || null != network))
      {
         if (isAmazon(system))
         {
            tableData = getAmazon(system, group, cpu, io, memory, network, cpuHeadroom, ioHeadroom, memoryHeadroom, networkHeadroom, timeStorage);
            String msg = "";
            if (tableData.hasData())
               msg = system.getName() + " has Amazon cloud pricing results";
            else
               msg = system.getName() + " does not have Amazon cloud pricing results";
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "All", "DEBUG", msg));
         } else if (isAzure(system))
         {
            tableData = getAzure(system, group, cpu, io, memory, network, cpuHeadroom, ioHeadroom, memoryHeadroom, networkHeadroom, timeStorage);
            String msg = "";
            if (tableData.hasData())
               msg = system.getName() + " has Azure cloud pricing results";
            else
               msg = system.getName() + " does not have Azure cloud pricing results";
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "All", "DEBUG", msg));
         } else if (isGoogle(system))
         {
            tableData = getGoogle(system, group, cpu, io, memory, network, cpuHeadroom, ioHeadroom, memoryHeadroom, networkHeadroom, timeStorage);
            String msg = "";
            if (tableData.hasData())
               msg = system.getName() + " has Google cloud pricing results";
            else
               msg = system.getName() + " does not have Google cloud pricing results";
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "All", "DEBUG", msg));
         }
      }
      // Custom pricing runs when the cloud step produced nothing, including for cloud systems
      // whose lookup failed. It needs current CPU and memory properties and both CPU and memory
      // utilization.
      if (!tableData.hasData() && isValidSystem(system) && null != cpu && null != memory)
      {
         tableData = getCustom(system, group, cpu, memory, cpuHeadroom, memoryHeadroom, timeStorage);
         String msg = "";
         if (tableData.hasData())
            msg = system.getName() + " has Custom pricing results";
         else
            msg = system.getName() + " does not have Custom pricing results";
         getViewLogger().debug(msg);
         logTable.addRow(Arrays.asList((Serializable) new Date(), timeStorage, group.getName(), system.getName(), "Efficiency", "All", "DEBUG", msg));
      }
      return tableData;
   }

   /**
    * Reads the per-CPU and per-GB rates for a provider type; with a null type no query runs and an
    * empty table comes back.
    */
   public TableData getUndefinedCustomInstance(String providerType) throws InterruptedException
   {
      TableData td = new TableData("UndefinedCustomInstance");
      if (null != providerType)
      {
         String sql = " SELECT * FROM \"PricingCustomUndefined\" WHERE \"CustomProviderType\" = '" + escapeSql(providerType) + "'";
         td = api.getSqlData(kpiDatasourceName, sql);
      }
      return td;
   }

   /**
    * Exact match on current CPU and memory counts among available catalogue entries. The integers
    * are joined into the SQL directly, so only the provider type needs escaping.
    */
   public TableData getCurrentCustomInstance(String providerType, Integer cpu, Integer memory) throws InterruptedException
   {
      TableData td = new TableData("CurrentCustomInstance");
      if (null != providerType && null != cpu && null != memory)
      {
         String sql = "SELECT * FROM \"PricingCustomInstances\" WHERE \"CustomProviderType\" = '" + escapeSql(providerType) + "' AND \"CpuNumber\" = " + cpu + " AND \"MemoryNumber\" = " + memory + " AND \"Available\" = true";
         td = api.getSqlData(kpiDatasourceName, sql);
      }
      return td;
   }

   /**
    * Cheapest available catalogue entry with at least the required CPU and memory. ORDER BY Price
    * with LIMIT 1 returns at most one row.
    */
   private TableData getRecommendedCustomInstance(String providerType, Integer cpu, Integer memory) throws InterruptedException
   {
      TableData td = new TableData("RecommendedCustomInstance");
      if (null != providerType && null != cpu && null != memory)
      {
         String sql = "SELECT * FROM \"PricingCustomInstances\" WHERE \"CustomProviderType\" = '" + escapeSql(providerType) + "' AND \"CpuNumber\" >= " + cpu + " AND \"MemoryNumber\" >= " + memory + " AND \"Available\" = true ORDER BY \"Price\" ASC LIMIT 1";
         td = api.getSqlData(kpiDatasourceName, sql);
      }
      return td;
   }

   /**
    * Prices a non-cloud system. The provider type is Physical when isPhysical matches and Virtual
    * otherwise, and it selects which rows of the custom tables apply.
    */
   private TableData getCustom(AnObject system, AnGroup group, NumberData cpu, NumberData memory, Integer cpuHeadroom, Integer memoryHeadroom, Date timeStorage)
   {
      TableData tableData = getPricingTable();
      String providerType = PROPERTY_VALUE_VIRTUAL;
      if (isPhysical(system))
         providerType = PROPERTY_VALUE_PHYSICAL;
      Integer currentCpu = getCurrentCpu(system, true);
      Integer currentMemory = getCurrentMemory(system, true);
      // Utilization-based requirements capped at the current configuration; either can be null if
      // its utilization or headroom is missing.
      Integer requiredCpu = getRequiredCpu(system, currentCpu, cpu, cpuHeadroom);
      Integer requiredMemory = getRequiredMemory(system, currentMemory, memory, memoryHeadroom);
      try
      {
         TableData currentCustomInstance = getCurrentCustomInstance(providerType, currentCpu, currentMemory);
         // A catalogue entry matching the current size selects catalogue pricing; otherwise the
         // system is priced from per-unit rates.
         if (currentCustomInstance.hasData())
         {
            // Get a recommendation
            TableData recommendedCustomInstance = getRecommendedCustomInstance(providerType, requiredCpu, requiredMemory);
            for (Iterator<List<?>> i = recommendedCustomInstance.iterator(); i.hasNext();)
            {
               TableRow recommendedCustomInstanceTableRow = (TableRow) i.next();
               String recommendedLabel = (String) recommendedCustomInstanceTableRow.getAt("Label");
               Double recommendedPrice = (Double) recommendedCustomInstanceTableRow.getAt("Price");
               String recommendedInstance = recommendedLabel;
               // Custom catalogues carry one price, so each instance gives an OnDemand and a
               // Reserved row with the same price. Recommended rows are added before Current rows.
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), providerType, recommendedInstance, ONDEMAND, RECOMMENDED, recommendedPrice));
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), providerType, recommendedInstance, RESERVED, RECOMMENDED, recommendedPrice));
            }
            for (Iterator<List<?>> i = currentCustomInstance.iterator(); i.hasNext();)
            {
               TableRow currentCustomInstanceTableRow = (TableRow) i.next();
               String currentLabel = (String) currentCustomInstanceTableRow.getAt("Label");
               Double currentPrice = (Double) currentCustomInstanceTableRow.getAt("Price");
               String currentInstance = currentLabel;
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), providerType, currentInstance, ONDEMAND, CURRENT, currentPrice));
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), providerType, currentInstance, RESERVED, CURRENT, currentPrice));
            }
         } else
         {
            // Determine cost based on the undefined custom pricing per CPU and per GB of memory
            TableData undefinedCustomInstance = getUndefinedCustomInstance(providerType);
            for (Iterator<List<?>> i = undefinedCustomInstance.iterator(); i.hasNext();)
            {
               TableRow undefinedCustomInstanceTableRow = (TableRow) i.next();
               String undefinedProviderType = (String) undefinedCustomInstanceTableRow.getAt("CustomProviderType");
               Double undefinedCpuPrice = (Double) undefinedCustomInstanceTableRow.getAt("PricePerCPU");
               Double undefinedMemoryPrice = (Double) undefinedCustomInstanceTableRow.getAt("PricePerMemoryGB");
               // Current hourly cost is CPUs times rate plus GB times rate. For 4 CPUs and 16 GB
               // at 0.03 and 0.005, that is 0.12 + 0.08 = 0.20.
               Double currentCpuPrice = currentCpu * undefinedCpuPrice;
               Double currentMemoryPrice = currentMemory * undefinedMemoryPrice;
               Double currentPricePerHour = currentCpuPrice + currentMemoryPrice;
               // The instance label embeds an HTML line break and the counts used for pricing,
               // because there is no catalogue label to show.
               String currentInstance = "undefined <br> CPUs: " + currentCpu.toString() + " Memory GB: " + currentMemory.toString();
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), undefinedProviderType, currentInstance, ONDEMAND, CURRENT, currentPricePerHour));
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), undefinedProviderType, currentInstance, RESERVED, CURRENT, currentPricePerHour));
               // Recommended cost uses the same rates with the required counts, so a system
               // needing 2 CPUs and 8 GB at the rates above costs 0.06 + 0.04 = 0.10.
               Double recommendedCpuPrice = requiredCpu * undefinedCpuPrice;
               Double recommendedMemoryPrice = requiredMemory * undefinedMemoryPrice;
               Double recommendedPricePerHour = recommendedCpuPrice + recommendedMemoryPrice;
               String recommendedInstance = "custom <br> CPUs: " + requiredCpu.toString() + " Memory GB: " + requiredMemory.toString();
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), undefinedProviderType, recommendedInstance, ONDEMAND, RECOMMENDED, recommendedPricePerHour));
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), undefinedProviderType, recommendedInstance, RESERVED, RECOMMENDED, recommendedPricePerHour));
            }
         }
      } catch (InterruptedException e)
      {
         // An interrupted query is logged, and the rows added before it are still returned.
         logger.error(e);
      }
      return tableData;
   }

   // ****************************************************************************************************************************************
   // Amazon EC2 Cost
   // ****************************************************************************************************************************************

   private static TableData getAmazonPricingRecommendation(String instancePrefix, String operatingSystem, String location, String type, Integer requiredCpu, Integer requiredIo, Integer requiredMemory, Integer requiredNetwork) throws InterruptedException
   {
      // Build WHERE Clause
      String whereClause = " \"Instance\" LIKE '" + escapeSql(instancePrefix) + "%' AND \"OperatingSystem\" = '" + escapeSql(operatingSystem) + "' AND \"Location\" = '" + escapeSql(location) + "' AND \"PricingType\" = " + "'" + escapeSql(type) + "' ";
      // Each non-null requirement adds a minimum filter, so a metric with no data does not
      // constrain the choice. The instance prefix, OS, location and pricing type come from the
      // current price row.
      if (null != requiredCpu)
         whereClause = whereClause + " AND \"CPU\" >= '" + requiredCpu + "' ";
      if (null != requiredIo)
         whereClause = whereClause + " AND \"IO\" >= '" + requiredIo + "' ";
      if (null != requiredMemory)
         whereClause = whereClause + " AND \"Memory\" >= '" + requiredMemory + "' ";
      if (null != requiredNetwork)
         whereClause = whereClause + " AND \"Network\" >= '" + requiredNetwork + "' ";

      // Build SQL Statement
      String sql = " SELECT * FROM \"PricingAmazon\" WHERE " + whereClause + " ORDER BY \"Price\" ASC LIMIT 1 ";

      // Execute query
      return api.getSqlData(kpiDatasourceName, sql);
   }

   /**
    * Matches instance, OS and location case-insensitively. It can return several rows for one
    * instance, and getAmazon handles each row as its own pricing type.
    */
   private static TableData getAmazonPricing(String instance, String operatingSystem, String location) throws InterruptedException
   {
      // Build SQL Statement
      String sql = " SELECT * FROM \"PricingAmazon\" WHERE LOWER(\"Instance\") = LOWER('" + escapeSql(instance) + "') AND LOWER(\"OperatingSystem\") = LOWER('" + escapeSql(operatingSystem) + "') AND LOWER(\"Location\") = LOWER('" + escapeSql(location) + "') ";

      // Execute query
      return api.getSqlData(kpiDatasourceName, sql);
   }

   /**
    * Maps region codes to the location names used in the pricing table. getAmazon matches by
    * prefix, so a zone such as us-east-1a resolves through the us-east-1 key.
    */
   private HashMap<String, String> getAmazonPricingLocationMap()
   {
      HashMap<String, String> map = new HashMap<>();
      map.put("us-east-2", "US East (Ohio)");
      map.put("us-east-1", "US East (N. Virginia)");
      map.put("us-west-1", "US West (N. California)");
      map.put("us-west-2", "US West (Oregon)");
      map.put("af-south-1", "Africa (Cape Town)");
      map.put("ap-east-1", "Asia Pacific (Hong Kong)");
      map.put("ap-south-2", "Asia Pacific (Hyderabad)");
      map.put("ap-southeast-3", "Asia Pacific (Jakarta)");
      map.put("ap-southeast-5", "Asia Pacific (Malaysia)");
      map.put("ap-southeast-4", "Asia Pacific (Melbourne)");
      map.put("ap-south-1", "Asia Pacific (Mumbai)");
      map.put("ap-southeast-6", "Asia Pacific (New Zealand)");
      map.put("ap-northeast-3", "Asia Pacific (Osaka-Local)");
      map.put("ap-northeast-2", "Asia Pacific (Seoul)");
      map.put("ap-southeast-1", "Asia Pacific (Singapore)");
      map.put("ap-southeast-2", "Asia Pacific (Sydney)");
      map.put("ap-east-2", "Asia Pacific (Taipei)");
      map.put("ap-southeast-7", "Asia Pacific (Thailand)");
      map.put("ap-northeast-1", "Asia Pacific (Tokyo)");
      map.put("ca-central-1", "Canada (Central)");
      map.put("ca-west-1", "Canada West (Calgary)");
      map.put("eu-central-1", "Europe (Frankfurt)");
      map.put("eu-west-1", "Europe (Ireland)");
      map.put("eu-west-2", "Europe (London)");
      map.put("eu-south-1", "Europe (Milan)");
      map.put("eu-west-3", "Europe (Paris)");
      map.put("eu-south-2", "Europe (Spain)");
      map.put("eu-north-1", "Europe (Stockholm)");
      map.put("eu-central-2", "Europe (Zurich)");
      map.put("il-central-1", "Israel (Tel Aviv)");
      map.put("mx-central-1", "Mexico (Central)");
      map.put("me-south-1", "Middle East (Bahrain)");
      map.put("me-central-1", "Middle East (UAE)");
      map.put("sa-east-1", "South America (Sao Paulo)");
      map.put("cn-northwest-1", "China (Ningxia)");
      map.put("cn-north-1", "China (Beijing)");
      return map;
   }

   private TableData getAmazon(AnObject system, AnGroup group, NumberData cpu, NumberData io, NumberData memory, NumberData network, Integer cpuHeadroom, Integer ioHeadroom, Integer memoryHeadroom, Integer networkHeadroom, Date timeStorage)
   {
      TableData tableData = getPricingTable();
      // The instance type comes from "type" and falls back to "Instance_Type"; the location comes
      // from "location" and falls back to "Availability_Zone".
      String instance = (String) system.getProperty("type");
      if (null == instance)
         instance = (String) system.getProperty("Instance_Type");
      String operatingSystem = (String) system.getProperty("os");
      String shortNameLocation = (String) system.getProperty("location");
      if (null == shortNameLocation)
         shortNameLocation = (String) system.getProperty("Availability_Zone");
      HashMap<String, String> amazonLocationMap = getAmazonPricingLocationMap();
      String location = null;
      if (null != shortNameLocation)
      {
         // Every key is tested. If more than one key were a prefix of the location, the last one
         // reached in HashMap iteration order would be used.
         for (String mapKey : amazonLocationMap.keySet())
         {
            if (shortNameLocation.startsWith(mapKey))
               location = amazonLocationMap.get(mapKey);
         }
      }
      // An unresolved location is only logged. The query still runs, and escapeSql turns the null
      // into the text null.
      if (null == location)
         logger.error("The Amazon location " + shortNameLocation + " couldn't be found.");
      try
      {
         TableData pricingTableData = getAmazonPricing(instance, operatingSystem, location);
         for (Iterator<List<?>> pricingTableDataIterator = pricingTableData.iterator(); pricingTableDataIterator.hasNext();)
         {
            TableRow tableRow = (TableRow) pricingTableDataIterator.next();
            String instanceRow = (String) tableRow.getAt("Instance");
            Double cpuRow = (Double) tableRow.getAt("CPU");
            Double ioRow = (Double) tableRow.getAt("IO");
            Double memoryRow = (Double) tableRow.getAt("Memory");
            Double networkRow = (Double) tableRow.getAt("Network");
            String operatingSystemRow = (String) tableRow.getAt("OperatingSystem");
            String typeRow = (String) tableRow.getAt("PricingType");
            Double priceRow = (Double) tableRow.getAt("Price");
            String locationRow = (String) tableRow.getAt("Location");
            // Requirements are computed against this price row's capacities, truncated to int, and
            // capped at them. A utilization value that was null leaves its requirement null.
            Integer requiredCpu = getRequiredCpu(system, cpuRow.intValue(), cpu, cpuHeadroom);
            Integer requiredIo = getRequiredIo(system, ioRow.intValue(), ioHeadroom);
            Integer requiredMemory = getRequiredMemory(system, memoryRow.intValue(), memory, memoryHeadroom);
            Integer requiredNetwork = getRequiredNetwork(system, networkRow.intValue(), networkHeadroom);
            // The family prefix is the text before the first dot, so m5.xlarge searches within m5.
            // Instances without a dot are skipped with a debug message and produce no rows.
            String[] instanceArray = instanceRow.split("\\.");
            if (instanceArray.length > 1)
            {
               String instancePrefix = instanceArray[0];
               TableData pricingTableDataRecommendation = getAmazonPricingRecommendation(instancePrefix, operatingSystemRow, locationRow, typeRow, requiredCpu, requiredIo, requiredMemory, requiredNetwork);
               for (Iterator<List<?>> pricingTableDataRecommendationIterator = pricingTableDataRecommendation.iterator(); pricingTableDataRecommendationIterator.hasNext();)
               {
                  TableRow pricingTableDataRecommendationTableRow = (TableRow) pricingTableDataRecommendationIterator.next();
                  String instanceRecommendation = (String) pricingTableDataRecommendationTableRow.getAt("Instance");
                  String typeRecommendation = (String) pricingTableDataRecommendationTableRow.getAt("PricingType");
                  Double priceRecommendation = (Double) pricingTableDataRecommendationTableRow.getAt("Price");
                  tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), "Amazon", instanceRecommendation, typeRecommendation, RECOMMENDED, priceRecommendation));
               }
               // The current row follows its recommendations and keeps the row's own pricing type
               // and price.
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), "Amazon", instanceRow, typeRow, CURRENT, priceRow));
            } else
            {
               logger.debug("Amazon system " + system.getName() + " invalid instance array " + instanceArray);
            }
         }
      } catch (InterruptedException e)
      {
         logger.error(e);
      }
      return tableData;
   }

   // ****************************************************************************************************************************************
   // Google Cloud Cost
   // ****************************************************************************************************************************************

   /**
    * Compute machine prices are defined by 2 values: a price for each vCPU, and one for each GB of memory. To compare two Google machine configurations we need to calculate the total cost based on these values.
    * 
    * @param row
    * @return the total price of this instance configuration
    */
   private static double getGoogleInstancePrice(TableRow row)
   {
      // All four columns must hold Doubles, since each is cast and unboxed. For example, 4 vCPUs
      // at 0.03 plus 16 GB at 0.004 gives 0.12 + 0.064 = 0.184.
      double vCpus = (Double) row.getAt("CPU");
      double memoryGB = (Double) row.getAt("Memory");
      double pricePerCpu = (Double) row.getAt("CPUPrice");
      double pricePerGB = (Double) row.getAt("MemoryPrice");
      double totalPrice = pricePerCpu * vCpus + pricePerGB * memoryGB;
      return totalPrice;
   }

   private static TableData getGooglePricingRecommendation(String machineTypeFamily, String region, String type, Integer requiredCpu, Integer requiredIo, Integer requiredMemory, Integer requiredNetwork) throws InterruptedException
   {
      // Build WHERE Clause
      String whereClause = " \"Instance\" LIKE '" + escapeSql(machineTypeFamily) + "%' AND \"Region\" = '" + escapeSql(region) + "' AND \"UsageType\" = " + "'" + escapeSql(type) + "' ";
      // requiredIo and requiredNetwork are not used in the Google model
      if (null != requiredCpu)
         whereClause = whereClause + " AND \"CPU\" >= '" + requiredCpu + "' ";
      if (null != requiredMemory)
         whereClause = whereClause + " AND \"Memory\" >= '" + requiredMemory + "' ";

      // Build SQL Statement
      // The Google pricing model is very convoluted so we cannot order the result because the total price depends upon the combination on cpu and memory.
      // Therefore we pull all the relevant records and do a post-query to pick the cheapest machine that has at least the cpu and memory requested.
      String sql = " SELECT * FROM \"PricingGoogle\" WHERE " + whereClause;

      // Execute query
      TableData results = api.getSqlData(kpiDatasourceName, sql);

      // With zero or one row nothing is trimmed. Otherwise the table is reduced to the single
      // cheapest row by computed price.
      int rowCount = results.getRowCount();
      if (rowCount > 1)
      {
         int rowIndex = -1;
         int rowToKeep = -1;
         // A row is picked only if its price is below this starting bound. Strict less-than keeps
         // the first of several equally cheap rows.
         double totalPrice = 999999999;
         for (Iterator<List<?>> resultsIterator = results.iterator(); resultsIterator.hasNext();)
         {
            rowIndex++;
            double price = getGoogleInstancePrice((TableRow) resultsIterator.next());
            if (price < totalPrice)
            {
               rowToKeep = rowIndex;
               totalPrice = price;
            }
         }

         // remove the tail of the result
         if (rowToKeep < rowCount - 1)
            results.removeRows((rowToKeep + 1), -1);
         // remove the head of the result
         if (rowToKeep > 0)
            results.removeRows(0, rowToKeep - 1);
      }
      return results;
   }

   /**
    * Only the Commit1Yr and OnDemand usage types are fetched, so each current instance yields at
    * most those price rows.
    */
   private static TableData getGooglePricing(String instance, String region) throws InterruptedException
   {
      // Build SQL Statement
      // Exclude price rows that are not relevant or misleading.
      String sql = " SELECT * FROM \"PricingGoogle\" WHERE \"Instance\" = '" + escapeSql(instance) + "' AND \"Region\" = '" + escapeSql(region) + "' AND (\"UsageType\" = 'Commit1Yr' OR \"UsageType\" = 'OnDemand')";
      // Execute query
      return api.getSqlData(kpiDatasourceName, sql);
   }

   /**
    * Drops the text after the last hyphen, so us-central1-a gives us-central1. The zone must be
    * non-null and contain a hyphen, or substring throws.
    */
   private static String getGoogleRegionFromZone(String zoneName)
   {
      int separator = zoneName.lastIndexOf('-');
      String region = zoneName.substring(0, separator).trim();
      return region;
   }

   /**
    * Only ondemand, in any case, maps to OnDemand. Every other usage type, including Commit1Yr,
    * maps to Reserved, and null stays null.
    */
   private static String getGooglePricingType(String googleType)
   {
      String type = null;
      if (null != googleType)
      {
         if (googleType.toLowerCase().equals("ondemand"))
            type = "OnDemand";
         else
            type = "Reserved";
      }
      return type;
   }

   private TableData getGoogle(AnObject system, AnGroup group, NumberData cpu, NumberData io, NumberData memory, NumberData network, Integer cpuHeadroom, Integer ioHeadroom, Integer memoryHeadroom, Integer networkHeadroom, Date timeStorage)
   {
      TableData tableData = getPricingTable();

      // determine instance and region
      String instance = (String) system.getProperty("type");
      if (null == instance)
         instance = (String) system.getProperty("Virtual_Machine_Type");
      String zoneName = (String) system.getProperty("location");
      if (null == zoneName)
         zoneName = (String) system.getProperty("Location");
      String regionName = getGoogleRegionFromZone(zoneName);
      int separator = instance.indexOf('-');
      String machineTypeFamily = instance.substring(0, separator).trim().toLowerCase();

      try
      {
         TableData pricingTableData = getGooglePricing(instance, regionName);
         for (Iterator<List<?>> pricingTableDataIterator = pricingTableData.iterator(); pricingTableDataIterator.hasNext();)
         {
            TableRow tableRow = (TableRow) pricingTableDataIterator.next();
            String instanceRow = (String) tableRow.getAt("Instance");
            Double cpuRow = (Double) tableRow.getAt("CPU");
            Double memoryRow = (Double) tableRow.getAt("Memory");
            String typeRow = (String) tableRow.getAt("UsageType");
            // The current price is computed from per-CPU and per-GB rates, the same way as for
            // recommendations, so the two are comparable.
            Double priceRow = getGoogleInstancePrice(tableRow);
            String regionRow = (String) tableRow.getAt("Region");
            Integer requiredCpu = getRequiredCpu(system, cpuRow.intValue(), cpu, cpuHeadroom);
            // IO and network are passed as null so they add no filter to the Google query.
            Integer requiredIo = null;
            Integer requiredMemory = getRequiredMemory(system, memoryRow.intValue(), memory, memoryHeadroom);
            Integer requiredNetwork = null;
            TableData pricingTableDataRecommendation = getGooglePricingRecommendation(machineTypeFamily, regionRow, typeRow, requiredCpu, requiredIo, requiredMemory, requiredNetwork);
            for (Iterator<List<?>> pricingTableDataRecommendationIterator = pricingTableDataRecommendation.iterator(); pricingTableDataRecommendationIterator.hasNext();)
            {
               TableRow pricingTableDataRecommendationTableRow = (TableRow) pricingTableDataRecommendationIterator.next();
               String instanceRecommendation = (String) pricingTableDataRecommendationTableRow.getAt("Instance");
               String typeRecommendation = (String) pricingTableDataRecommendationTableRow.getAt("UsageType");
               Double priceRecommendation = getGoogleInstancePrice(pricingTableDataRecommendationTableRow);
               // Both rows convert the usage type to OnDemand or Reserved so they line up with
               // other providers' Type values.
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), "Google", instanceRecommendation, getGooglePricingType(typeRecommendation), RECOMMENDED, priceRecommendation));
            }
            // Add the current instance cost
            tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), "Google", instanceRow, getGooglePricingType(typeRow), CURRENT, priceRow));
         }
      } catch (InterruptedException e)
      {
         logger.error(e);
      }
      return tableData;
   }

   // ****************************************************************************************************************************************
   // Azure Virtual Machine Cost
   // ****************************************************************************************************************************************

   /**
    * Get instance price based on the per hour cost.
    * Defaults to an extremely high price if the rate cannot be parsed.
    * 
    * @param row
    * @return the price of this Azure instance configuration
    */
   private double getAzureInstancePrice(TableRow row)
   {
      // The price starts at this high default, so a row whose rate fails to parse loses the
      // cheapest-row comparison to any parsable row.
      double totalPrice = 99999d;
      String unit = (String) row.getAt("Unit");
      String meterRates = (String) row.getAt("MeterRates");
      // Any unit other than "1 Hour" is only logged; the rate is still read as hourly.
      if (!"1 Hour".equals(unit))
      {
         logDebugMessage("Unknown Azure pricing table Unit: \"" + unit + "\" - Defaulting to \"1 Hour\"");
      }
      try
      {
         // The rate is stored as text, for example "0.096", which parses to 0.096.
         totalPrice = Double.parseDouble(meterRates);
      } catch (Exception e)
      {
         logErrorMessage("Invalid Azure pricing table rate: " + meterRates);
      }
      return totalPrice;
   }

   /**
    * Filters by family type, OS and region, with minimum CPU and memory when known. The OS
    * argument is lowercased in SQL while the column is compared as stored.
    */
   private TableData getAzurePricingRecommendation(AnObject system, String familyType, String instance, String operatingSystem, String location, Integer requiredCpu, Integer requiredIo, Integer requiredMemory, Integer requiredNetwork) throws InterruptedException
   {
      // Build WHERE Clause
      String whereClause = "\"Type\" = '" + escapeSql(familyType) + "' AND \"OperatingSystem\" = LOWER('" + escapeSql(operatingSystem) + "') AND \"MeterRegion\" = '" + escapeSql(location) + "' ";
      if (null != requiredCpu)
         whereClause = whereClause + " AND \"CPU\" >= '" + requiredCpu + "' ";
      if (null != requiredMemory)
         whereClause = whereClause + " AND \"Memory_GiB\" >= '" + requiredMemory + "' ";
      // The Size order decides which row survives when several share the lowest price, because
      // only a strictly lower price replaces the kept row.
      String sql = " SELECT * FROM \"PricingAzure\" WHERE " + whereClause + " ORDER BY \"Size\" ASC ";

      // Execute query
      logDebugMessage("Recommendation query for system " + system.getName() + ": " + sql);
      TableData results = api.getSqlData(kpiDatasourceName, sql);

      int rowCount = results.getRowCount();
      logDebugMessage("Recommendation query results for system " + system.getName() + ": " + rowCount + " rows");
      if (rowCount > 1)
      {
         int rowIndex = -1;
         int rowToKeep = -1;
         double totalPrice = 999999999;
         for (Iterator<List<?>> resultsIterator = results.iterator(); resultsIterator.hasNext();)
         {
            rowIndex++;
            TableRow tableRow = (TableRow) resultsIterator.next();
            double price = getAzureInstancePrice(tableRow);
            if (price < totalPrice)
            {
               rowToKeep = rowIndex;
               totalPrice = price;
            }
         }

         // remove the tail of the result
         if (rowToKeep < rowCount - 1)
            results.removeRows((rowToKeep + 1), -1);
         // remove the head of the result
         if (rowToKeep > 0)
            results.removeRows(0, rowToKeep - 1);
      }
      return results;
   }

   /**
    * Exact match on size and region, with the OS lowercased; zero rows are logged as an error and
    * returned empty.
    */
   private TableData getAzurePricing(AnObject system, String instance, String operatingSystem, String location) throws InterruptedException
   {
      // Build SQL Statement
      String sql = "SELECT * FROM \"PricingAzure\" WHERE \"Size\" = '" + escapeSql(instance) + "' AND \"OperatingSystem\" = LOWER('" + escapeSql(operatingSystem) + "') AND \"MeterRegion\" = '" + escapeSql(location) + "' ";

      // Execute query
      logDebugMessage("Pricing table query for system " + system.getName() + ": " + sql);
      TableData results = api.getSqlData(kpiDatasourceName, sql);
      int rowCount = results.getRowCount();
      if (0 == rowCount)
         logErrorMessage("No Azure pricing table entries for system " + system.getName() + ": " + instance + ", " + operatingSystem + ", " + location);
      else
         logDebugMessage("Pricing table query results for system " + system.getName() + ": " + rowCount + " rows");

      return results;
   }

   /**
    * Loaded from the database on each call, keyed by location Name with the pricing MeterRegion as
    * value; a repeated Name keeps the last row read. An interruption returns whatever was read.
    */
   private HashMap<String, String> getAzurePricingLocationMap(AnObject system)
   {
      HashMap<String, String> map = new HashMap<>();
      String sql = "SELECT * FROM \"PricingAzureLocations\"";

      logDebugMessage("Azure Locations table query: " + sql);
      try
      {
         TableData table = api.getSqlData(kpiDatasourceName, sql);
         for (Iterator<List<?>> pricingLocationsIterator = table.iterator(); pricingLocationsIterator.hasNext();)
         {
            TableRow tableRow = (TableRow) pricingLocationsIterator.next();
            String location = (String) tableRow.getAt("Name");
            String description = (String) tableRow.getAt("MeterRegion");
            map.put(location, description);
         }
      } catch (InterruptedException e)
      {
         logger.error(e);
      }
      return map;
   }

   /**
    * Returns the second column of the family row only when exactly one row matches. Zero or
    * several matches give "Unknown", which is then used as the family filter.
    */
   private String getAzurePricingFamilyType(AnObject system, String meterSubCategory)
   {
      String instanceFamily = "Unknown";
      String sql = "SELECT * FROM \"PricingAzureFamilies\" WHERE \"MeterSubCategory\" = '" + escapeSql(meterSubCategory) + "'";

      logDebugMessage("Azure Families table query: " + sql);
      try
      {
         TableData table = api.getSqlData(kpiDatasourceName, sql);
         if (1 == table.getRowCount())
         {
            instanceFamily = (String) table.getAt(0, 1);
         }
      } catch (InterruptedException e)
      {
         logger.error(e);
      }
      logDebugMessage("getAzurePricingFamilyType(" + system.getName() + ", " + meterSubCategory + "): " + instanceFamily);
      return instanceFamily;
   }

   private TableData getAzure(AnObject system, AnGroup group, NumberData cpu, NumberData io, NumberData memory, NumberData network, Integer cpuHeadroom, Integer ioHeadroom, Integer memoryHeadroom, Integer networkHeadroom, Date timeStorage)
   {
      TableData tableData = getPricingTable();
      // The size comes from "vmSize" and falls back to "Virtual_Machine_Type"; the location comes
      // from "location" and falls back to "Location".
      String instance = (String) system.getProperty("vmSize");
      if (null == instance)
         instance = (String) system.getProperty("Virtual_Machine_Type");
      String operatingSystem = (String) system.getProperty("os");
      String shortNameLocation = (String) system.getProperty("location");
      if (null == shortNameLocation)
         shortNameLocation = (String) system.getProperty("Location");
      HashMap<String, String> azureLocationMap = getAzurePricingLocationMap(system);
      // Unlike the Amazon prefix match, the location must equal a Name in the locations table
      // exactly. Otherwise an error is logged and an empty table is returned.
      String location = azureLocationMap.get(shortNameLocation);
      if (null == location)
         logErrorMessage("The Azure location " + shortNameLocation + " couldn't be found for system: " + system.getName());
      else
         try
         {
            TableData pricingTableData = getAzurePricing(system, instance, operatingSystem, location);
            for (Iterator<List<?>> pricingTableDataIterator = pricingTableData.iterator(); pricingTableDataIterator.hasNext();)
            {
               TableRow tableRow = (TableRow) pricingTableDataIterator.next();
               String instanceRow = (String) tableRow.getAt("Size");
               String locationRow = (String) tableRow.getAt("MeterRegion");
               String meterSubCategory = (String) tableRow.getAt("MeterSubCategory");
               String operatingSystemRow = (String) tableRow.getAt("OperatingSystem");
               String typeRow = (String) tableRow.getAt("PricingType");
               Double cpuRow = (Double) tableRow.getAt("CPU");
               Double memoryRow = (Double) tableRow.getAt("Memory_GiB");
               // The current price comes from the row's MeterRates text; an unparseable rate
               // yields the high default.
               Double priceRow = getAzureInstancePrice(tableRow);
               Integer requiredCpu = getRequiredCpu(system, cpuRow.intValue(), cpu, cpuHeadroom);
               Integer requiredIo = null;
               Integer requiredMemory = getRequiredMemory(system, memoryRow.intValue(), memory, memoryHeadroom);
               Integer requiredNetwork = null;
               // The family is looked up from the current row's MeterSubCategory, so
               // recommendations stay within the same family.
               String familyType = getAzurePricingFamilyType(system, meterSubCategory);
               logDebugMessage("System " + system.getName() + " Family Type: " + familyType + " Current Size: " + instanceRow);
               TableData pricingTableDataRecommendation = getAzurePricingRecommendation(system, familyType, instanceRow, operatingSystemRow, locationRow, requiredCpu, requiredIo, requiredMemory, requiredNetwork);
               for (Iterator<List<?>> pricingTableDataRecommendationIterator = pricingTableDataRecommendation.iterator(); pricingTableDataRecommendationIterator.hasNext();)
               {
                  TableRow pricingTableDataRecommendationTableRow = (TableRow) pricingTableDataRecommendationIterator.next();
                  String instanceRecommendation = (String) pricingTableDataRecommendationTableRow.getAt("Size");
                  String typeRecommendation = (String) pricingTableDataRecommendationTableRow.getAt("PricingType");
                  Double priceRecommendation = getAzureInstancePrice(pricingTableDataRecommendationTableRow);
                  // If both items are the same price the current instance size should win.
                  if (0 == Double.compare(priceRecommendation, priceRow) && !instanceRecommendation.equals(instanceRow))
                  {
                     logDebugMessage("System " + system.getName() + " : Keeping instance " + instanceRow + " over recommended " + instanceRecommendation + " with matching price: " + priceRow);
                     instanceRecommendation = instanceRow;
                  }
                  tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), "Azure", instanceRecommendation, typeRecommendation, RECOMMENDED, priceRecommendation));
               }
               // The current row is added after its recommendation, keeping the Recommended then
               // Current order used by the other providers.
               tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), "Azure", instanceRow, typeRow, CURRENT, priceRow));
            }
         } catch (InterruptedException e)
         {
            logger.error(e);
         }
      return tableData;
   }

}
