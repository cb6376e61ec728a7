/*
 * Turns pending AutoPredict work rows into per-node JSON policy documents, then schedules the next
 * step of the run. evaluateEx gathers service hour windows from the offering catalog, the AP
 * instance table from the first input and the CM text from the second. It reads the unfinished
 * 'AP' rows of das_run_work and spreads them round-robin over the AP instance rows, filling a
 * fresh copy of the AP template for each row with one instance per distinct service and growth
 * pair. VM guests and ESX hosts are collected into per-host maps and become separate host
 * instances, placed round-robin from the first row that got no policy. The result is a node_id,
 * key, value table whose value holds NUL-terminated JSON, and the next script is dispatched with a
 * delay that depends on whether that table has rows.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableRow;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.surveyor.utils.SurveyorAPI;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DasGenerateAutoPredictPoliciesFunction extends SimpleFunction {

	/**
	 * Key under which the run id from the evaluation context is passed to the dispatched next
	 * script.
	 */
	public static final String RUN_ID = "run_id";
	public static final String NAME = "das-generate-autopredict-policies";

	private Logger logger = DASUtils.getLogger();
	/**
	 * Bounds, in hours of the day, that getServiceHours uses to clamp parsed hours and as the
	 * full-day default; they are multiplied by 3600 to give seconds.
	 */
	private int defaultStartHour = 0;
	private int defaultEndHour = 24;

	public DasGenerateAutoPredictPoliciesFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	/**
	 * One pending AP work row: service name, the system resolved from it, and the annual growth
	 * percentage. Copies with a null system serve as set keys, so each distinct service and growth
	 * pair appears once per AP instance row.
	 */
	class WorkEntry {
		String service;
		AnObject system;
		double growth;

		public WorkEntry(String service, AnObject system, double growth) {
			this.service = service;
			this.system = system;
			this.growth = growth;
		}

		/**
		 * Two entries match when their service strings and growth values are exactly equal and
		 * their systems are the same reference or equal by their own equals; two null systems
		 * match.
		 */
		@Override
		public boolean equals(Object obj) {
			WorkEntry other = (WorkEntry) obj;
			if (obj == this)
				return true;
			if (StringUtils.equals(this.service, other.service) && this.growth == other.growth) {
				if (this.system == other.system)
					return true;
				if (this.system != null && this.system.equals(other.system))
					return true;
				return false;
			}
			return false;
		}

		/**
		 * Consistent with equals, because equal entries share the service length, the truncated
		 * growth and the system hash. A null service throws here. For example, service "web" with
		 * growth 12.7 and no system gives 3 + 12 = 15.
		 */
		@Override
		public int hashCode() {
			if (this.system == null)
				return this.service.length() + (int) this.growth;
			return this.service.length() + this.system.hashCode() + (int) this.growth;
		}

	}

	/**
	 * Returns the policy table, or null when any step of the main block throws, including the
	 * ArithmeticException from the round-robin modulo when there are work rows but no AP instance
	 * rows.
	 */
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		ViewCapabilityPolicy.requireFunctionExecution(this, evalContext);
		String view = (String) evalContext.get("view");
		String category = (String) evalContext.get("category");

		// Maps a service name to its (start, end) analysis window in seconds of the day. If
		// reading or parsing the catalog fails, the map stays partly or wholly empty, and those
		// services get no explicit window.
		Map<String, Pair<Integer, Integer>> serviceToHours = new HashMap<String, Pair<Integer, Integer>>();
		SurveyorAPI s = new SurveyorAPI();
		TableData td;
		try {
			td = (TableData) s.getData(s.getObject("catalog", "/offering_catalog"), s.getMetric("/Services", "/offering_catalog"), s.getInterval("Yesterday"));
			buildServiceToHoursMap(serviceToHours, td);

		}

		catch (Exception e1) {
			logger.warn("Could not get Service tables " + e1.getMessage());
		}
		String apTemplateText = null;
		String cmTemplateText = null;
		TableData apInstancesTable = null;
		try {
			apTemplateText = this.loadAPTemplate();
			// The first input must yield the AP instance table: one row per AP node, read later by
			// its node_id column and by row index.
			apInstancesTable = (TableData) this.inputs.get(0).evaluate(evalContext);
			cmTemplateText = this.loadCMTemplate(evalContext);
		} catch (Exception e) {
			logger.error(view + ": Could not get data for " + view, e);
			Html ret = new Html("");
			ret.setBodySection("Error: " + e.toString());
		}
		try {
			String ivl = "Yesterday";

			// Output table. Column index 2 is value, which setCell relies on when rows are
			// rewritten after host policies are merged in.
			TableData policyData = new TableData("");
			policyData.addColumn("node_id", Integer.class);
			policyData.addColumn("key", String.class);
			policyData.addColumn("value", String.class);

			// One creation timestamp in epoch seconds is shared by every policy built in this
			// call.
			long epochSeconds = new Date().getTime() / 1000;

			String vmWareESXHostCode = "V";
			// Maps a lowercased OS property to the single-letter code used in the system list. "V"
			// marks an ESX host and sends the system down the host path instead of into the system
			// list.
			Map<String, String> osCodes = new HashMap<String, String>();
			osCodes.put("aix", "A");
			osCodes.put("solaris", "S");
			osCodes.put("linux", "L");
			osCodes.put("windows", "W");
			osCodes.put("hpux", "H");
			osCodes.put("vmware", vmWareESXHostCode);

			// apPoliciesJson maps an AP instance row index to its policies document.
			// apRowToPolicyRow maps the same index to the row already written in policyData, so
			// later host merges rewrite that row instead of adding another.
			Map<Integer, JSONObject> apPoliciesJson = new HashMap<Integer, JSONObject>();
			Map<Integer, Integer> apRowToPolicyRow = new HashMap<Integer, Integer>();

			List<WorkEntry> workEntries = new ArrayList<WorkEntry>();

			// Takes only rows not yet complete and of work type AP. The growth column must hold a
			// Double, and the system is resolved to a computer object.
			TableData apTable = s.getSqlData(DASUtils.getAppDatasource().getName(), "SELECT * FROM das_run_work WHERE status <> 'complete' AND work_type='AP'");
			for (Object i : apTable) {
				TableRow row = (TableRow) i;

				workEntries.add(new WorkEntry((String) row.getAt("service"), s.getComputer((String) row.getAt("system")), (Double) row.getAt("growth")));
			}

			 // apMap keeps every work entry per AP row and is used to find systems. apServiceMap
			 // keeps the distinct service and growth pairs per row and is used to build one
			 // instance each.
			 Map<Integer,List<WorkEntry>> apMap = new HashMap<Integer, List<WorkEntry>>();
			 Map<Integer,Set<WorkEntry>> apServiceMap = new HashMap<Integer, Set<WorkEntry>>();
			
			 // distribute the work entries round-robin over the AP instances
			 int apCursor = 0;
			 for (WorkEntry i : workEntries) {
			 if (apMap.get(apCursor) == null)
			 apMap.put(apCursor, new ArrayList<WorkEntry>());
			 apMap.get(apCursor).add(i);
					
					if(apServiceMap.get(apCursor)==null) {
					apServiceMap.put(apCursor, new HashSet<WorkEntry>());}
					apServiceMap.get(apCursor).add(new WorkEntry(i.service,null, i.growth));;
			 // Cycles the cursor over the instance rows; for example, five entries over two rows
			 // go to rows 0, 1, 0, 1, 0.
			 apCursor = (apCursor +1) % apInstancesTable.getRowCount();
			 }

			// go with our hosts table
			TableData hostsTable = new TableData("");
			// Builds one guest-to-host table from every online warehouse datasource that has a
			// vm_catalog object named "catalog". Datasources without it are skipped, and a failing
			// one is only logged.
			ObjectType catalogType = s.getObjectType("/vm_catalog");

			for (Datasource ds : DASUtils.getOnlineWarehouseDatasources()) {
				DASUtils.getLogger().info("Getting VM Table for Advanced Analytics from datasource: " + ds);
					
					AnObject catalog = ds.getObject(catalogType, "catalog");
					if(null == catalog) {
						logger.debug("Datasource " + ds.getName() + ": does not support Advanced Analytics.");
						continue;
					}
					try {
						TableData hostsData = null;
						
						hostsData = ((TableData) ds.getData(catalog, s.getInterval(ivl), s.getMetric("/HostsVMs", "/vm_catalog"), new HashMap()));
						if (hostsData != null && hostsData.hasData())
							hostsTable.add(hostsData);
					} catch (Exception e) {
						logger.warn("Could not get hosts tables from " + ds + ": " + e.getMessage());
					}
			}

			// Keys are upper-cased guest names, so the lookup for a VM system, which upper-cases
			// its own name, ignores case. A guest may map to several hosts.
			Map<String, Set<String>> vmMap = new HashMap<String, Set<String>>();
			for (Object i : hostsTable) {
				TableRow row = (TableRow) i;

				String guestName = ((String) row.getAt("Guest")).toUpperCase();
				Set hosts = vmMap.get(guestName);
				if (hosts == null) {
					hosts = new HashSet();
					vmMap.put(guestName, hosts);
				}
				hosts.add(row.getAt("Host"));
			}
			JSONParser parser = new JSONParser();

			String[] ap_lines = apTemplateText.split("\n");
			// The template file's fourth line (index 3) is taken as the AP policy JSON. It is
			// parsed again for every instance row and every ESX host, so each use gets its own
			// tree.
			String apTemplate = ap_lines[3];

			JSONObject cmJson = null;
			String cmHash = null;

				String cmText = cmTemplateText;
				// An empty CM text means no CM policy is emitted; otherwise the SHA-1 of the raw
				// text is its hash.
				if (!cmText.isEmpty()) {
					cmJson = (JSONObject) parser.parse(cmText);
					cmHash = org.apache.commons.codec.digest.DigestUtils.sha1Hex(cmText);
				}

			// Per-ESX-host state collected while building instance rows: hostToGrowthRate holds
			// the highest monthly rate among services that name the host directly, hostToGuestMap
			// the highest rate per guest name, and hostToHours the widest analysis window.
			Map<String, Double> hostToGrowthRate = new HashMap<String, Double>();
			Map<String, Map<String, Double>> hostToGuestMap = new HashMap<String, Map<String, Double>>();
			Map<String,Pair<Integer,Integer>> hostToHours  = new HashMap<String, Pair<Integer,Integer>>();
			int rowIndex = 0;
			for (Object i : apInstancesTable) {
				TableRow apInstanceRow = (TableRow) i;
				JSONObject json = new JSONObject();
				JSONArray policies = new JSONArray();
				json.put("policies", policies);

				// A CM policy goes first in each row's policies array, but the row is written to
				// policyData only if an AP policy follows.
				if (!cmText.isEmpty()) {
					JSONObject cmPolicy = new JSONObject();
					policies.add(cmPolicy);
					cmPolicy.put("policy", "CM");
					cmPolicy.put("version", 1);
					cmPolicy.put("created", epochSeconds);
					cmPolicy.put("hash", cmHash);
					cmPolicy.put("content", cmJson);
				}

				JSONObject apJson = (JSONObject) parser.parse(apTemplate);

				// The user-defined growth entry and the first instance are removed from the
				// template copy to serve as prototypes, so only the per-service copies built below
				// end up in this row's policy.
				JSONObject growthTemplate = (JSONObject) ((JSONObject) apJson.get("workload_attrs")).remove("UserDefinedGrowthRates");
				JSONObject instTemplate = (JSONObject) ((JSONArray) apJson.get("instances")).remove(0);

				 for(WorkEntry it : apServiceMap.getOrDefault(rowIndex, new HashSet<WorkEntry>())) {
					String serviceName = it.service;
					double growth = it.growth;
						JSONObject growthEntry = new JSONObject();

						for (String key : (Set<String>) growthTemplate.keySet()) {
							growthEntry.put(key, growthTemplate.get(key));
						}

						growthEntry.put("name", serviceName);
						// Converts the annual growth percentage to an equivalent compounded
						// monthly percentage; for example, 12 gives 100 * (1.12^(1/12) - 1) ≈
						// 0.949.
						growthEntry.put("growth_rate_fixed", 100 * (Math.pow(growth / 100.0 + 1.0, 1.0 / 12.0) - 1.0));
						((JSONObject) apJson.get("workload_attrs")).put(serviceName, growthEntry);

						// Re-parsing the prototype's JSON text gives each service its own deep
						// copy of the instance.
						JSONObject instEntry = (JSONObject) parser.parse(instTemplate.toJSONString());

						instEntry.put("name", serviceName);
						((JSONObject) instEntry.get("workload_attr")).put("name", serviceName);
						instEntry.put("kring_user", App.getConfig().getAutoPredictKringUser());
						instEntry.put("kring_pass", App.getConfig().getAutoPredictKringPassword());
						instEntry.put("broker_connection",App.getDataService().getClientQueueRequest().getURL());

						// if there's a service hour, put this into the start and end times.
						Pair<Integer, Integer> startAndEndHours = serviceToHours.get(serviceName);

						// Services without a catalog entry keep the template's own analysis times.
						if (startAndEndHours != null) {
							instEntry.put("analysis_start_time", startAndEndHours.getFirst());
							instEntry.put("analysis_end_time", startAndEndHours.getSecond());
						}

						JSONObject sysList = new JSONObject();
						instEntry.put("system_list", sysList);

						// Counts systems added to this instance's system list, starting at 1, and
						// doubles as each system's stack_order.
						int stack_order = 1;

						List<WorkEntry> matches = new ArrayList<WorkEntry>();
						
						// Matching the row's work entries against the service ignores case, while
						// the service set above compares names exactly.
						for(WorkEntry work_entry : apMap.get(rowIndex) ) {
							if (work_entry.service.equalsIgnoreCase(serviceName)) 
                              matches.add(work_entry);
						}
						for (int i1=0 ; i1< matches.size() ; i1++) {
							WorkEntry work_entry = matches.get(i1);
							AnObject sys = work_entry.system;

							// VM guests and hybrid platforms are not listed themselves. Their
							// growth is recorded against every ESX host the guest runs on, keeping
							// the larger monthly rate when the guest appears under several
							// services.
							if (sys.getPlatform().getName().equals("vmware_guest") || sys.getPlatform().getName().contains("_hybrid")) {
								String systemName = sys.getName().toUpperCase();
								if (vmMap.containsKey(systemName)) {
									for (String esxHostName : vmMap.get(systemName)) {
										Map<String, Double> guestMap = hostToGuestMap.get(esxHostName);
										if (guestMap == null) {
											guestMap = new HashMap<String, Double>();
											hostToGuestMap.put(esxHostName, guestMap);
										}
										Double vmGrowth = guestMap.get(sys.getName());
										if (vmGrowth == null) {
											vmGrowth = (Double) growthEntry.get("growth_rate_fixed");
											guestMap.put(sys.getName(), vmGrowth);
										} else
											guestMap.put(sys.getName(), Math.max(vmGrowth, (Double) growthEntry.get("growth_rate_fixed")));
										buildHostToAnalysisHourMap(hostToHours, startAndEndHours, esxHostName);
									}
								} else {
									logger.warn(systemName + " is a VM but does not exist in VM to host map.");
								}
							} else {
								// Other systems get an OS code, defaulting to "Any" when the os
								// property is missing or unknown. Any OS string containing
								// "windows" is folded to "windows" first.
								JSONObject sysObj = new JSONObject();

								String sysOs = "Any";
								if (sys.getProperty("os") == null) {
									logger.warn("NULL OS for " + sys + " : " + sys.getProperties());
								} else {
									String os = sys.getProperty("os").toString().toLowerCase();
									if (os.contains("windows"))
										os = "windows";

									if (osCodes.get(os) != null)
										sysOs = osCodes.get(os);
									else
										logger.warn("UNKNOWN OS for " + sys + " : " + sys.getProperty("os"));
								}
								
								// Non-ESX systems are listed with stack orders 1, 2, 3 and so on,
								// in match order.
								if (!vmWareESXHostCode.equals(sysOs)) {
									sysObj.put("host", sys.getName());
									sysObj.put("os", sysOs);
									sysObj.put("selected", 1);
									sysObj.put("workload_set", "_use_default_");
									sysObj.put("stack_order", stack_order);
									sysObj.put("data_source", null);
									sysObj.put("workload_attr_name", "_use_default_");
									sysList.put(sys.getName(), sysObj);
									stack_order++;
								} else {
									// an actual host
									String esxHostName = sys.getName();
									// An ESX host named directly gets a guest map even if it has
									// no guests, so it still receives a host policy below. Its
									// host-level rate is the highest of its services' monthly
									// rates.
									Map<String, Double> guestMap = hostToGuestMap.get(esxHostName);
									if (guestMap == null) {
										guestMap = new HashMap<String, Double>();
										hostToGuestMap.put(esxHostName, guestMap);
									}
									buildHostToAnalysisHourMap(hostToHours, startAndEndHours, esxHostName);
									Double serviceGrowthRate = (Double) growthEntry.get("growth_rate_fixed");
									Double growthRate = hostToGrowthRate.get(esxHostName);
									if (null == growthRate) {
										hostToGrowthRate.put(esxHostName, serviceGrowthRate);
									} else {
										hostToGrowthRate.put(esxHostName, Math.max(growthRate, serviceGrowthRate));
									}
								}
							}
						}
						 // An instance whose systems were all VM guests or ESX hosts has an empty
						 // system list and is dropped.
						 if(stack_order>1)
						 ((JSONArray)apJson.get("instances")).add(instEntry);
				}

				// create the AP JSON policy
				if (((JSONArray) apJson.get("instances")).size() > 0) {
					// A row gets an AP policy only when at least one instance survived. The hash
					// is the SHA-1 of the content's JSON text at this point.
					JSONObject apPolicy = new JSONObject();
					apPolicy.put("policy", "AP");
					apPolicy.put("version", 2);
					apPolicy.put("created", epochSeconds);
					apPolicy.put("hash", org.apache.commons.codec.digest.DigestUtils.sha1Hex(apJson.toJSONString()));
					apPolicy.put("content", apJson);
					policies.add(apPolicy);
					apRowToPolicyRow.put(rowIndex, policyData.getRowCount());
					// The stored value is the whole policies document followed by a NUL character.
					policyData.addRow(Arrays.asList(apInstanceRow.getAt("node_id"),"ap_policy",json.toJSONString()+"\0"));
					apPoliciesJson.put(rowIndex, json);
				}
				rowIndex++;
			}

			// now build the VM
			if (hostToGuestMap.size() > 0) {
				// Host policies start at the first AP row that has no policy yet; if every row has
				// one, they start at row 0.
				int apRow = 0;
				
				// find the first AP instance row without a policy
				for (apRow = 0; apRow < apInstancesTable.getRowCount(); apRow++) {
					JSONObject rowJO = apPoliciesJson.get(apRow);
					if (null == rowJO) {
						break;
					}
				}
				// we have to wrap around if necessary
				if (apRow == apInstancesTable.getRowCount())
					apRow = 0;
				for (Map.Entry<String, Map<String, Double>> it : hostToGuestMap.entrySet()) {
					String esxHost = it.getKey();
					// Each ESX host gets a fresh template copy. Its user-defined growth entry is
					// renamed to the host, and its first instance describes the host alone.
					JSONObject hostPolicyJson = (JSONObject) parser.parse(apTemplate);

					JSONObject workloadAttrs = (JSONObject) hostPolicyJson.get("workload_attrs");
					JSONObject growthTemplate = (JSONObject) workloadAttrs.remove("UserDefinedGrowthRates");
					JSONObject instance = (JSONObject) ((JSONArray) hostPolicyJson.get("instances")).get(0);

					workloadAttrs.put(esxHost, growthTemplate);

					growthTemplate.put("name", esxHost);
					Double growthRate = hostToGrowthRate.get(esxHost);

					// A host reached only through its guests has no host-level rate and gets 0.
					if (null == growthRate) {
						growthTemplate.put("growth_rate_fixed", 0);
					} else {
						growthTemplate.put("growth_rate_fixed", growthRate);
					}

					// put in the exceptions
					JSONObject exceptions = new JSONObject();
					// One exception per guest, numbered exception1, exception2 and so on,
					// overrides the host's rate with that guest's monthly rate and copies the
					// template's tpi_less_than and percent_change.
					growthTemplate.put("exceptions", exceptions);
					int i = 1;
					for (Map.Entry<String, Double> entry : it.getValue().entrySet()) {
						JSONObject ex = new JSONObject();
						exceptions.put("exception" + i, ex);
						ex.put("growth_rate_name", "_none_");
						ex.put("workload_set", "_none_");
						ex.put("workload", entry.getKey());
						ex.put("growth_rate_fixed", entry.getValue());
						ex.put("tpi_less_than", growthTemplate.get("tpi_less_than"));
						ex.put("percent_change", growthTemplate.get("percent_change"));
						i++;
					}

					instance.put("name", esxHost);
					((JSONObject) instance.get("workload_attr")).put("name", esxHost);
					JSONObject systemList = new JSONObject();
					instance.put("system_list", systemList);
					// if there's a service hour, put this into the start and end times.
					Pair<Integer, Integer> startAndEndHours = hostToHours.get(esxHost);

					// The host's window is the union of the windows of all services that touched
					// it, or the template's own when none was recorded.
					if (startAndEndHours != null) {
						instance.put("analysis_start_time", startAndEndHours.getFirst());
						instance.put("analysis_end_time", startAndEndHours.getSecond());
					}
					JSONObject hostJO = new JSONObject();
					systemList.put(esxHost, hostJO);
					hostJO.put("os", "V");
					hostJO.put("workload_set", "_use_default_");
					hostJO.put("selected", 1);
					hostJO.put("host", esxHost);
					hostJO.put("workload_attr_name", "_use_default_");
					hostJO.put("data_source", null);
					hostJO.put("stack_order", 1);

					// putting in the json here
					// build the new policy if one is not found
					JSONObject rowJO = apPoliciesJson.get(apRow);
					// A row without a policies document gets a new one holding just this host's AP
					// policy. Later hosts that land on the same row are added to it through the
					// branch below.
					if (null == rowJO) {
						rowJO = new JSONObject();
						JSONArray policiesArray = new JSONArray();
						rowJO.put("policies", policiesArray);
						apPoliciesJson.put(apRow, rowJO);
						JSONObject hostPolicy = new JSONObject();
						hostPolicy.put("policy", "AP");
						hostPolicy.put("version", 2);
						hostPolicy.put("created", epochSeconds);
						hostPolicy.put("hash", org.apache.commons.codec.digest.DigestUtils.sha1Hex(hostPolicyJson.toJSONString()));
						hostPolicy.put("content", hostPolicyJson);
						policiesArray.add(hostPolicy);

					} else {
						// The growth entry and instance are moved out of the host template before
						// being attached to the row's existing AP policy, so each object sits
						// in only one tree.
						workloadAttrs.remove(esxHost);
						((JSONArray) hostPolicyJson.get("instances")).remove(0);
						// Otherwise the host's growth entry and instance are appended to the row's
						// last policy, which in every document built here is its AP policy.
						JSONArray rowPolicies = (JSONArray) rowJO.get("policies");
						JSONObject policy = (JSONObject) rowPolicies.get(rowPolicies.size() - 1);
						JSONObject content = (JSONObject) policy.get("content");
						((JSONObject) content.get("workload_attrs")).put(esxHost, growthTemplate);
						((JSONArray) content.get("instances")).add(instance);
					}
					// Hosts are assigned to the following rows round-robin, wrapping to 0 after
					// the last.
					apRow = (apRow + 1) % apInstancesTable.getRowCount();
				}
				 
				 // Rows that got an AP policy in the first pass are rewritten in place. Rows that
				 // only received host policies are appended, with their node_id looked up by row
				 // index.
				 for(Map.Entry<Integer, JSONObject> it: apPoliciesJson.entrySet()) {
					 // Keys without a policy row yet are appended. Other keys overwrite
					 // column 2, the value, of their own row.
					 Integer policyRow = apRowToPolicyRow.get(it.getKey());
					 if(policyRow == null) {
						 policyData.addRow(Arrays.asList(apInstancesTable.getCell(it.getKey(),"node_id"),"ap_policy",it.getValue().toJSONString()+"\0"));
					 }
					 else {
						 policyData.setCell(policyRow, 2, it.getValue().toJSONString()+"\0");
					 }
				 }
			}
			HashMap<String,Object> args = new HashMap<String, Object>();
			args.put(RUN_ID,evalContext.get("run_id"));
			
			// When there are policies to deploy, the wait for TPI availability is scheduled after
			// 300000 ms, which is five minutes. When there are none, job generation is dispatched
			// at once.
			String nextScript = "3b. Wait for TPI Availability";
			
			//if there is no applicable AP then TPI Availabilty script is not need so schedule the next script
			long delay = 300000L;
			if(!policyData.hasData()) {
				nextScript = "3c. Generate AutoPredict Jobs";
				delay = 0;
			}
			else if(logger.isTraceEnabled()) {
				// At trace level, each node's policy is logged as formatted JSON, with the
				// trailing NUL still in the text.
				for(Object row : policyData) {
					TableRow policyRow = (TableRow)row;
					Integer nodeID = ((Integer)policyRow.getAt("node_id"));
					String policyText = (String)policyRow.getAt("value");
					logger.trace("AP policy for Node ID " + nodeID + ": " );
					logger.trace(JSONUtils.formatJsonStr(policyText));
				}
			}
			// A failed dispatch is only logged; the policy table is still returned.
			try {
			   DASUtils.dispatchJob(category, nextScript,args, delay);
			} catch(Exception e) {
				logger.error("Could not dispatch '" + nextScript + "'",e);
			}

			return policyData;
		} catch (Exception e) {
			logger.error("Error in '"+ view + "'", e);
		}

		return null;
	}
	
	
	/**
	 * Stores one window per catalog row, keyed by its service column, and a later row with the
	 * same service replaces an earlier one. A parse error stops the loop and propagates to the
	 * caller.
	 */
	public void buildServiceToHoursMap(Map<String, Pair<Integer, Integer>> serviceToHours, TableData td) {
		for (Object rowO : td) {
			TableRow row = (TableRow) rowO;
			String serviceName = (String) row.getAt("service");
			String hour = (String) row.getAt("ServiceHours");
			Pair<Integer, Integer> time = getServiceHours(serviceName, hour);
			serviceToHours.put(serviceName, time);
		}
	}

	/**
	 * Parses "start..end" in hours into a window in seconds of the day. "8..17" gives (28800,
	 * 61200), and "8.." gives (28800, 86400) because split drops the trailing empty part. "30..17"
	 * clamps the start to 0, and "17..8" falls back to (0, 86400) with a warning. Null, empty or
	 * text without ".." gives the full day; a non-numeric or empty start throws
	 * NumberFormatException.
	 */
	public Pair<Integer, Integer> getServiceHours(String serviceName, String hour) {
		Pair<Integer, Integer> time = null;
		if (hour != null && !hour.isEmpty() && hour.contains("..")) {
			String[] splitStr = hour.split("\\.\\.");
			Integer startT = Integer.parseInt(splitStr[0].trim());
			// checking for the valid hours
			if (startT < defaultStartHour || startT > defaultEndHour) {
				startT = defaultStartHour;
			}
			Integer endT = defaultEndHour;
			if (splitStr.length > 1) {
				endT = Integer.parseInt(splitStr[1].trim());
			}
			if (endT < defaultStartHour || endT > defaultEndHour) 
			{
				endT = defaultEndHour;
			}
			if (endT < startT) {
				startT = defaultStartHour;
				endT = defaultEndHour;
				logger.warn("The Service hours of ' " + serviceName + "'" + " is invalid. The Start time is greater than the end time : " + hour);
			}
			time = new Pair<Integer, Integer>(startT * 3600, endT * 3600);
		} else {
			time = new Pair<Integer, Integer>(defaultStartHour * 3600, defaultEndHour * 3600);
		}
		return time;
	}

	
	/**
	 * Merges a service window into a host's window. The first call for a host stores the given
	 * window even when null, and later non-null windows widen it to the earliest start and latest
	 * end; for example, (28800, 61200) and (21600, 43200) give (21600, 61200). A null window
	 * leaves an existing one unchanged.
	 */
	public void buildHostToAnalysisHourMap(Map<String, Pair<Integer, Integer>> hostToHours, Pair<Integer, Integer> analysisHours, String esxHostName) {
		Pair<Integer, Integer> hours = hostToHours.get(esxHostName);
		if (hours == null) {
			hostToHours.put(esxHostName, analysisHours);
		} else if (analysisHours != null) {
			Pair<Integer, Integer> newHours = new Pair<Integer, Integer>(Math.min(analysisHours.getFirst(), hours.getFirst()), Math.max(analysisHours.getSecond(), hours.getSecond()));
			hostToHours.put(esxHostName, newHours);
		}
	}

	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		return ret;
	}

	/**
	 * Reads templates/Manager.AP.policy under the application home; evaluateEx uses only its
	 * fourth line.
	 */
	public String loadAPTemplate() throws IOException {
		String ret = FileUtils.loadFromFile(new File(App.getAppHome(), "templates/Manager.AP.policy"));
		return ret;
	}

	/**
	 * Takes the CM policy text from the first cell of the second input's table, or returns an
	 * empty string when that table has no data.
	 */
	public String loadCMTemplate(Map<String, Object> evalContext) throws EvaluationException {
		String ret = "";

		Function fn = this.getInputs().get(1);
		TableData cmTable = (TableData) fn.evaluate(evalContext);
		
		if (cmTable.hasData()) {
			ret = (String) cmTable.getCell(0, 0);
		}
		return ret;
	}
	@Override
	public String getName() {
		return NAME;
	}
}
