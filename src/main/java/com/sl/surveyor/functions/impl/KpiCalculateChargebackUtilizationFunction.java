/*
 * Builds one evaluation's chargeback rows for a single system. It first finds the system's cost
 * center by matching the names of groups the system is in against the children of the "KPI
 * Chargeback Cost Centers" group. It then evaluates the single CPU input and gets price rows from
 * a freshly created KpiCalculateEfficiencyFunction. Each price row of type "OnDemand" with
 * configuration "Current" becomes one result row, costed as the number of CPU data points times
 * the hourly price. The evaluation context supplies a container map that holds the storage time, a
 * running count of analyzed systems and a log table: this function raises the count when it
 * produces rows and otherwise appends to the log.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.NumberData;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * A child of Simple Function. This is a Class including the Method to Calculate the Chargeback Utilization Metric.
 * </p>
 */
public class KpiCalculateChargebackUtilizationFunction extends SimpleFunction {
    public static final String NAME = "kpi-calculate-chargeback-utilization";
    private static final Logger logger = Logger.getLogger(KpiCalculateChargebackUtilizationFunction.class);
    private final static String OBJECT = "object";
    private final static String GROUP = "group";
    private final static String CONTAINER = "container";
    private final static String TIME_STORAGE = "timeStorage";
    private final static String CONTAINER_SYSTEMS_ANALYZED = "systemsAnalyzed";
    private final static String CONTAINER_LOG_TABLE = "log";
    private final static String UTILIZATION = "Utilization";
    /**
     * Re-created at the start of every evaluateEx call from this function's own inputs and props.
     * It is then used both for price rows and for the system's current CPU and memory
     * configuration.
     */
    private KpiCalculateEfficiencyFunction kpiCalculateEfficiencyFunction = null;

    /**
     * Create
     *
     * @param inputs the inputs
     * @param props  the props
     * @param def    the def
     */
    public KpiCalculateChargebackUtilizationFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        // Only a warning is raised. With no inputs, the later inputs.get(0) throws, which the
        // catch block rethrows as an EvaluationException because it is not a NoDataException.
        if (inputs.size() != 1) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " requires one input.", this));
        }
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        SurveyorAPI api = new SurveyorAPI();
        // Passing this.inputs and this.props gives the efficiency function the same CPU input and
        // properties that this function was built with.
        kpiCalculateEfficiencyFunction = (KpiCalculateEfficiencyFunction) new KpiCalculateEfficiencyFunctionDef().createInstance(this.inputs, this.props);
        AnObject system = getPropAnObject(OBJECT, evalContext);
        String costCenter = null;
        // The cost center is found by exact name equality between each group the system is in and
        // each child of this parent group. If several names match, the last match in iteration
        // order wins. If the parent group is absent, costCenter stays null.
        AnObject costCentersParentGroup = App.getGroups().getGroupByName("KPI Chargeback Cost Centers");
        if (null != costCentersParentGroup) {
            Set<String> groupsSystemIsIn = api.getGroup(system);
            for (Iterator<String> groupsSystemIsInIterator = groupsSystemIsIn.iterator(); groupsSystemIsInIterator.hasNext(); ) {
                String aGroupSystemIsIn = groupsSystemIsInIterator.next();
                Set<AnObject> costCenters = costCentersParentGroup.getChildren();
                for (Iterator<AnObject> costCenterIterator = costCenters.iterator(); costCenterIterator.hasNext(); ) {
                    AnObject aCostCenter = costCenterIterator.next();
                    String aCostCenterName = aCostCenter.getName();
                    if (aGroupSystemIsIn.equals(aCostCenterName)) {
                        costCenter = aCostCenterName;
                    }
                }
            }
        }
        // A missing cost center is only logged. Rows are still produced, with a null CostCenter
        // column.
        if (null == costCenter) {
            getViewLogger().error(system.getName() + " isn't assigned to an Utilization Cost Center.");
        }
        AnGroup group = getPropAnGroup(GROUP, evalContext);
        // The container is shared between calls and must hold all three keys: "systemsAnalyzed" is
        // unboxed by the increment below, and the log table is written to on missing data.
        LinkedHashMap<String, Object> container = (LinkedHashMap<String, Object>) getPropObject(CONTAINER, evalContext);
        Date timeStorage = (Date) container.get(TIME_STORAGE);
        Integer systemsAnalyzed = (Integer) container.get(CONTAINER_SYSTEMS_ANALYZED);
        TableData logTable = (TableData) container.get(CONTAINER_LOG_TABLE);
        // The interval is required and is checked before the CPU input is evaluated.
        Interval interval = getPropInterval("interval", "baseDate", evalContext);
        if (interval == null) {
            throw new EvaluationException(this, "'$interval' has not been defined for " + getName());
        }
        Data cpuUtilization = null;
        try {
            // A NoDataException is treated as no usage: an ERROR row goes to the log table and
            // evaluation continues with cpuUtilization null. Any other exception aborts
            // evaluation.
            cpuUtilization = inputs.get(0).evaluate(evalContext, getViewLogger());
        } catch (Exception e) {
            if (!(e instanceof NoDataException)) {
                throw new EvaluationException(this, "The function " + getName() + " requires one CPU Series input");
            }
            String msg = system.getName() + " has no cpu performance data";
            logger.debug(msg);
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList(new Date(), timeStorage, group.getName(), system.getName(), "ChargebackUtilization", "CPU", "ERROR", msg));
        }
        // One is added to the interval's hour count, so getHours() of 23 is reported as 24
        // IntervalHours.
        long intervalHours = interval.getHours() + 1;
        // Chargeback hours are the number of data points in the CPU data, not elapsed time.
        // Without data they stay 0, so every chargeback cost becomes 0.0.
        Integer chargebackHours = 0;
        if (null != cpuUtilization) {
            chargebackHours = cpuUtilization.getSize();
        }
        // The average is clamped into 0..100, so an average of 104.2 is reported as 100.0 and -3.0
        // is reported as 0.0. It stays 0.0 without data.
        Double averageCpuUtilization = 0.0D;
        if (null != cpuUtilization) {
            averageCpuUtilization = cpuUtilization.getAverage();
            if (averageCpuUtilization > 100.0d) {
                averageCpuUtilization = 100.0d;
            } else if (averageCpuUtilization < 0.0d) {
                averageCpuUtilization = 0.0d;
            }
        }
        TableData tableData = getResultTable();
        // Only the Type, Configuration, Module, Instance and Price columns of the returned rows
        // are read here.
        TableData efficiencyTableData = kpiCalculateEfficiencyFunction.calculateCost(system, group, new NumberData(0.0D), null, new NumberData(0.0D), null, 0, 0, 0, 0, timeStorage, logTable);
        for (Iterator<List<?>> efficiencyTableDataIterator = efficiencyTableData.iterator(); efficiencyTableDataIterator.hasNext(); ) {
            TableRow efficiencyTableRow = (TableRow) efficiencyTableDataIterator.next();
            String efficiencyTableRowType = (String) efficiencyTableRow.getAt("Type");
            String efficiencyTableRowConfiguration = (String) efficiencyTableRow.getAt("Configuration");
            String efficiencyTableRowModule = (String) efficiencyTableRow.getAt("Module");
            String efficiencyTableRowInstance = (String) efficiencyTableRow.getAt("Instance");
            Double efficiencyTableRowPrice = (Double) efficiencyTableRow.getAt("Price");
            // Only on-demand rows for the current configuration are kept. For example, 720 data
            // points at a price of 0.05 give a chargeback cost of 36.0.
            if (efficiencyTableRowType.equals("OnDemand") && efficiencyTableRowConfiguration.equals("Current")) {
                Integer configuredCpus = kpiCalculateEfficiencyFunction.getCurrentCpu(system, false);
                Integer configuredMemory = kpiCalculateEfficiencyFunction.getCurrentMemory(system, false);
                Double chargebackCost = chargebackHours * efficiencyTableRowPrice;
                // The order of values must match the column order defined in getResultTable.
                tableData.addRow(
                        Arrays.asList(timeStorage, costCenter, group.getName(), system.getName(),
                                efficiencyTableRowModule, efficiencyTableRowInstance,
                                configuredCpus, configuredMemory, averageCpuUtilization, efficiencyTableRowPrice, chargebackCost,
                                UTILIZATION, chargebackHours, intervalHours, interval.getName()));
            }
        }
        // The count rises only when at least one matching price row was found. It is written back
        // because the Integer is replaced, not changed in place.
        if (tableData.hasData()) {
            systemsAnalyzed++;
            container.put(CONTAINER_SYSTEMS_ANALYZED, systemsAnalyzed);
        } else {
            logTable.addRow(Arrays.asList(new Date(), timeStorage, group.getName(), system.getName(), "ChargebackUtilization", "All", "ERROR", "Unable to calculate Chargeback Utilization"));
        }
        return tableData;
    }

    /**
     * This is a Method to Fetch the Result Table.
     *
     * @return an empty chargeback result table with its columns defined.
     */
    public static TableData getResultTable() {
        // Columns are listed in the order in which evaluateEx builds each row's values.
        TableData tableData = new TableData("Chargeback");
        tableData.addColumn("Time", Date.class);
        tableData.addColumn("CostCenter", String.class);
        tableData.addColumn("Group", String.class);
        tableData.addColumn("System", String.class);
        tableData.addColumn("Module", String.class);
        tableData.addColumn("Instance", String.class);
        tableData.addColumn("CpuConfiguration", Integer.class);
        tableData.addColumn("MemoryConfiguration", Integer.class);
        tableData.addColumn("CpuUtilization", Double.class);
        tableData.addColumn("HourlyCost", Double.class);
        tableData.addColumn("ChargebackCost", Double.class);
        tableData.addColumn("ChargebackType", String.class);
        tableData.addColumn("ChargebackHours", Integer.class);
        tableData.addColumn("IntervalHours", Integer.class);
        tableData.addColumn("IntervalName", String.class);
        return tableData;
    }
}
