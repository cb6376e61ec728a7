/*
 * Classifies one system for reclamation as "Used", "UnUsed" or "UnAvailable" by comparing the
 * maxima of three series inputs (CPU, IO and network) with thresholds read from the "Max CPU",
 * "Max IO" and "Max Network" properties. Each input is evaluated on its own: any failure writes a
 * WARN row to the shared log table and leaves that series null, which forces "UnAvailable". A
 * freshly created KpiCalculateEfficiencyFunction supplies the configured CPU and memory. The
 * evaluation context's container map provides the storage time and log table, and its
 * analyzed-systems count is raised after the result row is built.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * A child of Simple Function. This is a Class including the Method to Calculate the Reclamation Type of a System.
 * </p>
 */
public class KpiCalculateReclamationFunction extends SimpleFunction {
    public static final String NAME = "kpi-calculate-reclamation";
    private static final Logger logger = Logger.getLogger(KpiCalculateReclamationFunction.class);
    private final static String OBJECT = "object";
    private final static String GROUP = "group";
    private final static String CONTAINER = "container";
    private final static String TIME_STORAGE = "timeStorage";
    private final static String CONTAINER_SYSTEMS_ANALYZED = "systemsAnalyzed";
    private final static String CONTAINER_LOG_TABLE = "log";
    private final static String MAX_CPU = "Max CPU";
    private final static String MAX_IO = "Max IO";
    private final static String MAX_NETWORK = "Max Network";
    private final static String TYPE_UNAVAILABLE = "UnAvailable";
    private final static String TYPE_USED = "Used";
    private final static String TYPE_UNUSED = "UnUsed";
    /**
     * Re-created on each evaluateEx call from this function's inputs and props, and used only for
     * the current CPU and memory configuration.
     */
    private KpiCalculateEfficiencyFunction kpiCalculateEfficiencyFunction = null;

    /**
     * Create
     *
     * @param inputs the inputs
     * @param props  the props
     * @param def    the def
     */
    public KpiCalculateReclamationFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        // Only a warning is raised. With fewer inputs, the missing inputs.get call throws inside
        // its try block, is logged as missing data, and the result becomes "UnAvailable".
        if (inputs.size() != 3) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " requires three inputs.", this));
        }
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
        kpiCalculateEfficiencyFunction = (KpiCalculateEfficiencyFunction) new KpiCalculateEfficiencyFunctionDef().createInstance(this.inputs, this.props);
        AnObject system = getPropAnObject(OBJECT, evalContext);
        AnGroup group = getPropAnGroup(GROUP, evalContext);
        // The container must hold "timeStorage", "systemsAnalyzed" and "log", because the count is
        // unboxed by the increment below and the log table receives warnings.
        LinkedHashMap<String, Object> container = (LinkedHashMap<String, Object>) getPropObject(CONTAINER, evalContext);
        Date timeStorage = (Date) container.get(TIME_STORAGE);
        Integer systemsAnalyzed = (Integer) container.get(CONTAINER_SYSTEMS_ANALYZED);
        TableData logTable = (TableData) container.get(CONTAINER_LOG_TABLE);
        // The thresholds are unboxed in the comparison below. That comparison runs only when all
        // three series have data, so they must be set in that case.
        Double maxCpuInput = getPropDouble(MAX_CPU, evalContext);
        Double maxIoInput = getPropDouble(MAX_IO, evalContext);
        Double maxNetworkInput = getPropDouble(MAX_NETWORK, evalContext);
        Interval interval = getPropInterval("interval", "baseDate", evalContext);
        if (interval == null) {
            throw new EvaluationException(this, "'$interval' has not been defined for " + getName());
        }
        Series cpu = null;
        try {
            // Any exception, including a ClassCastException when the result is not a Series, is
            // handled the same way as missing data.
            cpu = (Series) inputs.get(0).evaluate(evalContext, getViewLogger());
        } catch (Exception e) {
            String msg = system.getName() + " has no cpu performance data";
            logger.debug(msg, e);
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList(new Date(), timeStorage, group.getName(), system.getName(), "Reclamation", "CPU", "WARN", msg));
        }
        Series io = null;
        try {
            io = (Series) inputs.get(1).evaluate(evalContext, getViewLogger());
        } catch (Exception e) {
            String msg = system.getName() + " has no io performance data";
            logger.debug(msg, e);
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList(new Date(), timeStorage, group.getName(), system.getName(), "Reclamation", "IO", "WARN", msg));
        }
        Series network = null;
        try {
            network = (Series) inputs.get(2).evaluate(evalContext, getViewLogger());
        } catch (Exception e) {
            String msg = system.getName() + " has no network performance data";
            logger.debug(msg, e);
            getViewLogger().debug(msg);
            logTable.addRow(Arrays.asList(new Date(), timeStorage, group.getName(), system.getName(), "Reclamation", "Network", "WARN", msg));
        }
        Integer configuredCpus = kpiCalculateEfficiencyFunction.getCurrentCpu(system, true);
        Integer configuredMemory = kpiCalculateEfficiencyFunction.getCurrentMemory(system, true);
        long intervalHours = interval.getHours() + 1;
        TableData tableData = getResultTable();
        String reclamationType = TYPE_UNAVAILABLE;
        // The type stays "UnAvailable" unless all three series exist and hold data. A single
        // maximum strictly above its threshold makes the system "Used": with a Max CPU of 10 and a
        // CPU maximum of 12, it is "Used" even if IO and network are low. Maxima equal to or below
        // all three thresholds give "UnUsed".
        if (cpu != null && io != null && network != null && cpu.hasData() && io.hasData() && network.hasData()) {
            double maxCpuValue = cpu.getMax();
            double maxIoValue = io.getMax();
            double maxNetworkValue = network.getMax();
            if (maxCpuValue > maxCpuInput || maxIoValue > maxIoInput || maxNetworkValue > maxNetworkInput) {
                reclamationType = TYPE_USED;
            } else {
                reclamationType = TYPE_UNUSED;
            }
        }
        String msg = system.getName() + " is of type " + reclamationType;
        getViewLogger().debug(msg);
        // Exactly one row is added per evaluation, whatever the type, with values in the column
        // order of getResultTable.
        tableData.addRow(Arrays.asList(timeStorage, group.getName(), system.getName(), system.getPlatform().getName(), configuredCpus, configuredMemory, reclamationType, intervalHours, interval.getName()));
        if (tableData.hasData()) {
            // The new count is put back into the container because the Integer object is replaced,
            // not changed in place.
            systemsAnalyzed++;
            container.put(CONTAINER_SYSTEMS_ANALYZED, systemsAnalyzed);
        } else {
            logTable.addRow(Arrays.asList(new Date(), timeStorage, group.getName(), system.getName(), "Reclamation", "All", "ERROR", "Unable to calculate Reclamation"));
        }
        return tableData;
    }

    /**
     * This is a Method to Fetch the Result Table.
     *
     * @return an empty reclamation result table with its columns defined.
     */
    public static TableData getResultTable() {
        // Columns are listed in the order in which evaluateEx builds its single row.
        TableData tableData = new TableData("Reclamation");
        tableData.addColumn("Time", Date.class);
        tableData.addColumn("Group", String.class);
        tableData.addColumn("System", String.class);
        tableData.addColumn("Platform", String.class);
        tableData.addColumn("CpuConfiguration", Integer.class);
        tableData.addColumn("MemoryConfiguration", Integer.class);
        tableData.addColumn("ReclamationType", String.class);
        tableData.addColumn("IntervalHours", Integer.class);
        tableData.addColumn("IntervalName", String.class);
        return tableData;
    }
}
