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

import java.io.Serializable;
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
 * Evaluated once per system. The returned table holds only that system's rows, while the shared
 * container collects the count and log rows across calls.
 */
public class KpiCalculateChargebackAllocationFunction extends SimpleFunction {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(KpiCalculateChargebackUtilizationFunction.class);

	//***************************************************************************
	// Static Data Members
	//***************************************************************************

	/**
	 * The name of this Function.
	 */
	public static final String NAME = "kpi-calculate-chargeback-allocation";

	// Property names
	private static final String OBJECT = "object";
	private static final String GROUP = "group";
	private static final String CONTAINER = "container";

	// Container names
	private static final String TIME_STORAGE = "timeStorage";
	private static final String CONTAINER_SYSTEMS_ANALYZED = "systemsAnalyzed";
	private static final String CONTAINER_LOG_TABLE = "log";

	private static final String ALLOCATION = "Allocation";

	/**
	 * KpiCalculateEfficiencyFunction
	 */
	private KpiCalculateEfficiencyFunction kpiCalculateEfficiencyFunction = null;

	//***************************************************************************
	// Constructors
	//***************************************************************************

	/**
	 * Constructor.
	 * @param props
	 * @param inputs
	 * @param def
	 */
	public KpiCalculateChargebackAllocationFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	/**
	 * @see com.sl.surveyor.functions.Function#getName()
	 */
	@Override
	public String getName() {

		return KpiCalculateChargebackAllocationFunction.NAME;
	}

	/**
	 * @see com.sl.surveyor.functions.AbstractFunction#validateInputs(java.util.Map, java.util.Deque)
	 * @param results
	 * @param ancestry
	 */
	@Override
	protected void validateInputs(Map<Function,Collection<ValidationMessage>> results, Deque<Function> ancestry) {

		// Make sure we have exactly one input.
		if(this.inputs.size() != 1) {
			// Only a warning is recorded; evaluateEx still reads the first input.
			this.getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, this.getName() + " requires one input.", this));
		}
	}

	/**
	 * @see com.sl.surveyor.functions.Function#evaluate(java.util.Map)
	 * @param context Function context values.
	 * @return Computed value.
	 * @throws EvaluationException
	 */
	@SuppressWarnings({ "rawtypes" })
	@Override
	public Data evaluateEx(Map context) throws EvaluationException {

		// Exit if not licensed
		ViewCapabilityPolicy.requireFunctionExecution(this, context);

		// Used for shared static methods
		SurveyorAPI  api = new SurveyorAPI();

		// A fresh efficiency function is built on every evaluation from this function's inputs and
		// properties. It supplies the cost rows and the configured CPU and memory.
		kpiCalculateEfficiencyFunction = (KpiCalculateEfficiencyFunction) (new KpiCalculateEfficiencyFunctionDef()).createInstance(this.inputs, this.props);

		// The system to calculate, only one system at a time
		AnObject system = this.getPropAnObject(OBJECT, context);


		// Find the cost center group that the system belongs to
		String costCenter = null;
		// Cost centers are the children of the group with this exact name. Without that group,
		// costCenter stays null.
		AnObject costCentersParentGroup = App.getGroups().getGroupByName("KPI Chargeback Cost Centers");
		if ( null != costCentersParentGroup ) {
			// Match the system's groups to a cost center group
			Set<String> groupsSystemIsIn = api.getGroup(system);
			Iterator<String> groupsSystemIsInIterator = groupsSystemIsIn.iterator();
			while ( groupsSystemIsInIterator.hasNext() ) { 
				String aGroupSystemIsIn = groupsSystemIsInIterator.next();

				Set<AnObject> costCenters = costCentersParentGroup.getChildren();
				Iterator<AnObject> costCenterIterator = costCenters.iterator();
				while ( costCenterIterator.hasNext() ) {
					AnObject aCostCenter = costCenterIterator.next();
					String aCostCenterName = aCostCenter.getName();
					// There is no break, so a system in several cost-center groups gets the last
					// match in iteration order.
					if ( aGroupSystemIsIn.equals(aCostCenterName) ) costCenter = aCostCenterName;
				}
			}
		}
		
		// A missing cost center is only logged; the rows below are still written with a null
		// CostCenter.
		if( null == costCenter ) getViewLogger().error(system.getName()+" isn't assigned to an Allocation Cost Center." );


		// Not the system group but the group that the system belongs to.  Eg: 'Systems to be Managed'
		AnGroup group = this.getPropAnGroup(GROUP, context);

		// Container given from activation, each system will add their results to the table
		@SuppressWarnings("unchecked")
		LinkedHashMap<String, Object> container = (LinkedHashMap<String, Object>) this.getPropObject(CONTAINER, context);
		// The container must already hold these three entries with these types. A missing
		// systemsAnalyzed fails with NullPointerException when it is incremented.
		Date timeStorage = (Date) container.get(TIME_STORAGE);
		Integer systemsAnalyzed = (Integer) container.get(CONTAINER_SYSTEMS_ANALYZED);
		TableData logTable	= (TableData) container.get(CONTAINER_LOG_TABLE);

		// Time interval
		Interval interval = this.getPropInterval("interval", "baseDate", context);

		// Throw exception
		if(interval == null) {
			throw new EvaluationException(this, "'$interval' has not been defined for " + getName());
		}

		// Get the CPU utilization data series
		Data cpuUtilization = null;
		try {
			// Get this series - evaluate the input
			cpuUtilization = this.inputs.get(0).evaluate(context, this.getViewLogger());
		} catch (Exception e) {
			// Only NoDataException is tolerated. It is logged and evaluation continues with no CPU
			// data, so average utilization stays 0.0. Any other failure ends the evaluation
			// without the original exception attached.
			if (!(e instanceof NoDataException)) {
				throw new EvaluationException(this, "The function " + this.getName() + " requires one CPU Series input");
			}
			String msg = system.getName()+" has no cpu performance data";		            		
			logger.debug(msg);
			this.getViewLogger().debug(msg);
			logTable.addRow(Arrays.asList((Serializable) new Date(),	// RunTime
					timeStorage,										// Time
					group.getName(),									// ContainerName
					system.getName(),									// SystemName
					"ChargebackAllocation",									// TypeName
					"CPU",												// ObjectName
					"ERROR",											// MessageType
					msg));												// MessageText
		}

		// Get measured time in hours, it is inclusive of begin and end points.
		long intervalHours = interval.getHours() + 1; // +1 to be inclusive of both the first and last item

		// chargeback units must converted to integer
		Integer chargebackHours = (int) intervalHours;

		//*********************
		// Performance
		//*********************

		// This route calculates an average utilization score over user defined period for allocation of charge back

		// It was pulled from a Data Series.  Get an average
		Double averageCpuUtilization = 0.0;
		if( null != cpuUtilization ) {
			// IMPORTANT! The [0-100] percentage constraints must be in place when average
			// utilization is generated from a Data Series and not TableData.
			// Get the cpu utilization.
			averageCpuUtilization = cpuUtilization.getAverage();
			// The average is clamped to the range 0 through 100 percent.
			if ( averageCpuUtilization > 100.0 ) {
				averageCpuUtilization = 100.0;
			} else if (  averageCpuUtilization < 0.0 ) {
				averageCpuUtilization = 0.0;
			}
		}

		//*********************
		// Cost
		//*********************

		// Get the blank output table
		TableData tableData = getResultTable();

		// Get the cost details of the system
		TableData efficiencyTableData = kpiCalculateEfficiencyFunction.calculateCost(system,
				group,
				new NumberData(0.0),
				null, new NumberData(0.0),
				null,
				0, 0, 0, 0,
				timeStorage, logTable);

		// We need to extract the query details we need to track for chargeback

		// Query details for chargeback Current row only
		Iterator<List<?>> efficiencyTableDataIterator = efficiencyTableData.iterator();		
		// Every row typed Reserved with configuration Current adds one chargeback row, so several
		// matches give several rows for the system.
		while ( efficiencyTableDataIterator.hasNext() ) {
			TableRow efficiencyTableRow = (TableRow) efficiencyTableDataIterator.next();

			// get row relevant data
			String efficiencyTableRowType = (String) efficiencyTableRow.getAt("Type");
			String efficiencyTableRowConfiguration = (String) efficiencyTableRow.getAt("Configuration");
			String efficiencyTableRowModule = (String) efficiencyTableRow.getAt("Module");
			String efficiencyTableRowInstance = (String) efficiencyTableRow.getAt("Instance");
			Double efficiencyTableRowPrice = (Double) efficiencyTableRow.getAt("Price");

			// Current row only
			if ( efficiencyTableRowType.equals("Reserved") && efficiencyTableRowConfiguration.equals("Current") ) {

				// Save the current row configuration details
				Integer configuredCpus = kpiCalculateEfficiencyFunction.getCurrentCpu(system, false);
				// Every interval hour is charged, counting both end points. For example, getHours
				// 23 gives 24 hours, and at 0.5 per hour the cost is 12.0. The long hour count is
				// narrowed to int.
				Integer configuredMemory = kpiCalculateEfficiencyFunction.getCurrentMemory(system, false);

				// Charge back
				// All hours are chargeback because Reserved pricing covers all hours.

				Double chargebackCost = (double) chargebackHours * efficiencyTableRowPrice ;

				// Chargeback row
				tableData.addRow( Arrays.asList(
						(Serializable) timeStorage,
						costCenter,
						group.getName(),
						system.getName(),
						efficiencyTableRowModule,
						efficiencyTableRowInstance,
						configuredCpus,
						configuredMemory,
						averageCpuUtilization,
						efficiencyTableRowPrice,
						chargebackCost,
						ALLOCATION,
						chargebackHours,
						intervalHours,
						interval.getName()
						) );
			}
		}

		// If anything was added increment the total systems analyzed.  This is more of sanity check so that 
		// we know for sure something really was added.
		if( tableData.hasData() ) {
			// Counted once per system however many rows were added. Integer is immutable, so the
			// new value must be put back into the container.
			systemsAnalyzed++;
			container.put(CONTAINER_SYSTEMS_ANALYZED, systemsAnalyzed);
		} else {
			// Logged when no Reserved/Current cost row was found, including when calculateCost
			// returned no rows at all.
			logTable.addRow(
					Arrays.asList(
					(Serializable) new Date(),			// Date
					timeStorage, 						// Time
					group.getName(),					// Group/Container
					system.getName(), 					// System
					"ChargebackAllocation",				// Type of query
					"All",								// The object name that has a problem all
					"ERROR",							// The type of messages
					"Unable to calculate Chargeback Allocation"));			// Message
		}

		// Return the tableData for writing to a database
		return tableData;
	}
	/**
	 * The structure of the KPI table data
	 * @return the kpis
	 */
	public static TableData getResultTable() {

		// Column order must match the value order in the addRow call in evaluateEx.
		TableData tableData = new TableData("Chargeback");

		// Time 
		tableData.addColumn("Time", 	Date.class);

		// Cost Center
		tableData.addColumn("CostCenter", 	String.class);

		// Group
		tableData.addColumn("Group", 	String.class);

		// System (Unique ID)
		tableData.addColumn("System", 	String.class);

		// Module
		tableData.addColumn("Module", 	String.class);

		// Instance
		tableData.addColumn("Instance", 	String.class);

		// Cpu
		tableData.addColumn("CpuConfiguration",		Integer.class);

		// Memory
		tableData.addColumn("MemoryConfiguration", 		Integer.class);

		// Cpu Utilization
		tableData.addColumn("CpuUtilization", 		Double.class);

		// Hourly Cost
		tableData.addColumn("HourlyCost", 		Double.class);

		// ChargebackCost
		tableData.addColumn("ChargebackCost", 		Double.class);

		// ChargebackType
		tableData.addColumn("ChargebackType", 		String.class);

		// ChargeHours
		tableData.addColumn("ChargebackHours", 		Integer.class);

		// IntervalHours
		tableData.addColumn("IntervalHours", 		Integer.class);

		// IntervalName
		tableData.addColumn("IntervalName", 		String.class);

		return tableData;	
	}
}
