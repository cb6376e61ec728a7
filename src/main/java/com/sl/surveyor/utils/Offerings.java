/*
 * Reads service-to-system pairs from the AMDB, mirrors each service as a top-level static system
 * group, then resynchronizes the offering schedules. readOfferings gathers the rows into a map,
 * sorted by trimmed service name, whose values are sorted sets of system names without repeats.
 * importOfferings walks that map and skips names it must not touch. For each remaining service it
 * either creates a group or rebuilds the existing one from the systems read now. The schedule
 * synchronization runs once, after every group has been written.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.group.AnDynamicGroup;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.Groups;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Imports the service offerings of the DAS database (AMDB) as top-level groups of systems: each
 * service becomes (or updates) the static group of its name under the root group, holding the
 * service's systems. The offerings are read the way the datasource list is (DataServiceDatasourceHandler):
 * from the metric inputs of the AMDB metric TQ_SERVICES, service name in sci_mi_text1 and system
 * name in sci_mi_text2. Afterwards the Offering Schedules are brought in line with the
 * groups.
 */
public class Offerings
{
	private static final Logger logger = Logger.getLogger(Offerings.class);

	/**
	 * Bound as the only query parameter in readOfferings.
	 */
	static final String SERVICES_METRIC = "TQ_SERVICES";
	static final String DYNAMIC_OFFERINGS = "Dynamic Offerings";

	public void importOfferings() throws Exception
	{
		Map<String, Set<String>> offerings = readOfferings();
		Groups groups = App.getGroups();
		int count = 0;
		for (Map.Entry<String, Set<String>> e : offerings.entrySet())
		{
			String service = e.getKey();
			// A service of this exact name is never created or changed by the import, even when
			// the AMDB lists it.
			if (DYNAMIC_OFFERINGS.equals(service))
			{
				continue;
			}
			AnObject existing = groups.getGroupByName(service);
			// Only an existing plain static group directly under the root may be overwritten. A
			// non-group object, a dynamic or exclusion group, or a nested group of that name makes
			// the import skip the service and log a warning.
			if (existing != null && (!(existing instanceof AnGroup) || existing instanceof AnDynamicGroup
					|| ((AnGroup) existing).isExclusion() || existing.getParent() != groups.getRootGroup()))
			{
				logger.warn("The offering " + service + " is not imported: a group of that name exists that is not a top-level static group");
				continue;
			}
			// The check above ensures existing is an AnGroup here. Reusing its id and alias keeps
			// its identity, while the new object starts with no children and gets only the systems
			// read now.
			AnGroupImpl g = new AnGroupImpl(existing == null ? null : ((AnGroup) existing).getId(), service, ObjectType.SYSTEM);
			if (existing != null)
			{
				g.setAlias(((AnGroup) existing).getAlias());
			}
			for (String systemName : e.getValue())
			{
				AnObject system = App.getData().getComputer(systemName);
				// A system the data layer does not know still becomes a member, as a new SYSTEM
				// object of that name.
				g.addChild(system != null ? system : new AnObject(systemName, ObjectType.SYSTEM));
			}
			if (existing == null)
			{
				groups.addGroup(null, g);
			}
			else
			{
				groups.updateGroup(g);
			}
			count++;
		}
		logger.info("Imported " + count + " offerings");
		// Runs even when no offering was imported, e.g. when count is 0.
		App.synchronizeOfferingSchedules();
	}

	/** Service name to the names of its systems, from the AMDB. */
	private Map<String, Set<String>> readOfferings() throws SQLException
	{
		Map<String, Set<String>> ret = new TreeMap<String, Set<String>>();
		String sql = "SELECT sci_mi_text1, sci_mi_text2 FROM sci_metric_inputs WHERE sci_mi_m_id in (select sci_m_id from sci_metrics where sci_m_name = ?)";
		try (Connection c = AppDatabaseConnector.getConnection(App.getConfig().getAMDBDatasourceName());
				PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setString(1, SERVICES_METRIC);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					String service = rs.getString(1);
					String system = rs.getString(2);
					if (service == null || service.trim().isEmpty())
					{
						continue;
					}
					// Trimming before the lookup merges " Web" and "Web" into one entry, and the
					// TreeSet drops repeated system names.
					Set<String> systems = ret.computeIfAbsent(service.trim(), k -> new TreeSet<String>());
					// A row that has a service but a blank system still creates the service's
					// entry, so that service is imported as a group with no members.
					if (system != null && !system.trim().isEmpty())
					{
						systems.add(system.trim());
					}
				}
			}
		}
		return ret;
	}
}
