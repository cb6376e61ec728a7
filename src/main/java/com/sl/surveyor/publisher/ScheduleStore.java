package com.sl.surveyor.publisher;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewMapper;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

/**
 * This class manages persistent storage of schedules/categories.<br><br> It is the entry point for all operations related to storage of 
 * ReportingSchedule. It stores categories, schedules, targets and reporting events as well as the latter's associated instances and messages.<br><br> 
 * 
 * Deleting a category deletes its schedules first, and deleting a schedule deletes its report events first.
 */
public class ScheduleStore {
	/**
	 * Methods that touch output locations always take PublishedOutputOwnership.lock before opening
	 * their session, and hold it until the session is closed.
	 */
	private static final Logger logger = Logger.getLogger(ScheduleStore.class);
	/**
	 * The maximum length of a stored message
	 */
	public static final int MAX_MESSAGE_LENGTH = 1024;

	private SqlSessionFactory sqlSessionFactory;
	
	/**
	 * Initializes the store
	 * @param appHome The Surveyor application home
	 * @param sqlSessionFactory The SqlSessionFactory
	 */
	public ScheduleStore(File appHome, SqlSessionFactory sqlSessionFactory) throws Exception{
		this.sqlSessionFactory = sqlSessionFactory;
	}
	
	/**
	 * Add this category to the store
	 * @param category The category to add
	 * @return The category that was just added or null if it didn't add it
	 */
	public ScheduleCategory add(ScheduleCategory category) {
		if (category.getId() != null) {
			throw new ScheduleException("Cannot add category with existing id:" + category.getId());
		}
		
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.insertScheduleCategory(category);
		} finally {
			session.close();
		}
		
		// Null is returned when the insert reported no row.
		return (updateCount == 0 ? null : category);
	}
	
	/**
	 * Returns the category with id <code>id</code>
	 * @param id The id of the category we're looking for
	 * @return The category or null if not found
	 */
	public ScheduleCategory getCategory(int id) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectCategory(id);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Returns the category with name <code>name</code>
	 * @param name The name of the category we're looking for
	 * @return The category or null if not found
	 */
	public ScheduleCategory getCategory(String name) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectCategoryByName(name);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Returns the list of all categories
	 * @return The list of all categories
	 */
	public List<ScheduleCategory> getCategories() {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectCategories();
		} finally {
			session.close();
		}
	}

	/**
	 * Update the category
	 * @param category the category in question
	 * @return The number of update rows
	 */
	public int update(ScheduleCategory category) {
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.updateCategory(category);
		} finally {
			session.close();
		}
		
		return updateCount;
	}
	
	/**
	 * Delete the category with name <code>name</code>
	 * @param name The name of the category
	 * @return The number of deleted rows, 0 if no such category exists
	 */
	public int deleteCategory(String name) {
		ScheduleCategory category = getCategory(name);
		return category == null ? 0 : deleteCategory(category.getId());
	}
	
	/**
	 * Delete the category with the id <code>id</code>
	 * @param id the id of the category
	 * @return The number of update rows
	 */
	public int deleteCategory(int id) {
		// The schedule list is copied before iterating. Each schedule, and each of its events, is
		// deleted in its own transaction, so a failure part-way leaves the earlier deletions
		// committed.
		for (ReportSchedule schedule : new ArrayList<ReportSchedule>(getAllSchedules(id))) {
			delete(schedule);
		}
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.deleteCategory(id);
		} finally {
			session.close();
		}
		
		return updateCount;
	}
	
	/**
	 * Adds the schedule to the store
	 * @param s the schedule
	 * @return the schedule passed in
	 */
	public ReportSchedule add(ReportSchedule s) {
		if (s.getId() != null) {
			throw new ScheduleException("Cannot add schedule with existing id:" + s.getId());
		}
		
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.insertSchedule(s);
		} finally {
			session.close();
		}
		
		return s;
	}

	/**
	 * Adds a schedule and its targets in one transaction.
	 * <p>
	 * If anything fails, the transaction is rolled back, the exception is propagated and the ids of
	 * the schedule and its targets are restored to their previous values.
	 */
	public ReportSchedule addScheduleWithTargets(ReportSchedule schedule, Collection<ReportTarget> targets) {
		if (schedule.getId() != null) {
			throw new ScheduleException("Cannot add schedule with existing id:" + schedule.getId());
		}
		// Ids and schedule ids are captured before the precondition loop can throw. On any failure
		// they are restored in the finally block, because the inserts may have set generated keys
		// on these objects.
		List<ReportTarget> targetList = targets == null ? Collections.<ReportTarget>emptyList()
				: new ArrayList<ReportTarget>(targets);
		List<Integer> originalTargetIds = new ArrayList<Integer>(targetList.size());
		List<Integer> originalScheduleIds = new ArrayList<Integer>(targetList.size());
		for (ReportTarget target: targetList) {
			originalTargetIds.add(target.getId());
			originalScheduleIds.add(target.getScheduleId());
			if (target.getId() != null) {
				throw new ScheduleException("Cannot add target with existing id:" + target.getId());
			}
		}
		SqlSession session = sqlSessionFactory.openSession();
		boolean committed = false;
		Throwable failure = null;
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			if (mapper.insertSchedule(schedule) != 1 || schedule.getId() == null) {
				throw new ScheduleException("Unable to add imported schedule '" + schedule.getName() + "'.");
			}
			for (ReportTarget target: targetList) {
				target.setScheduleId(schedule.getId());
				if (mapper.insertTarget(target) != 1) {
					throw new ScheduleException("Unable to add a target for imported schedule '" + schedule.getName() + "'.");
				}
			}
			session.commit();
			committed = true;
			return schedule;
		} catch (RuntimeException | Error e) {
			failure = e;
			try {
				session.rollback();
			} catch (RuntimeException | Error rollbackFailure) {
				e.addSuppressed(rollbackFailure);
			}
			throw e;
		} finally {
			// The schedule's id was null on entry by the precondition, so null restores it.
			if (!committed) {
				schedule.setId(null);
				for (int i = 0; i < targetList.size(); i++) {
					ReportTarget target = targetList.get(i);
					target.setId(originalTargetIds.get(i));
					target.setScheduleId(originalScheduleIds.get(i));
				}
			}
			// A close failure is added as suppressed when another failure is already propagating.
			// Otherwise it is thrown, even after a successful commit.
			try {
				session.close();
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					throw closeFailure;
				}
				failure.addSuppressed(closeFailure);
			}
		}
	}
	
	/**
	 * Returns the schedule with id <code>id</code> from the store.
	 * @param id the schedule id
	 * @return the schedule or null if it has not been found
	 */
	public ReportSchedule getSchedule(Integer id) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectSchedule(id);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Return all schedules
	 * @return A list of all schedules from the store
	 */
	public List<ReportSchedule> getAll() {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectSchedules();
		} finally {
			session.close();
		}
	}
	
	/**
	 * Gets all schedules with ids in <code>ids</code>
	 * @param ids the ids of the schedules we're looking for
	 * @return The map of all found schedules keyed by their ids
	 */
	public Map<Integer,ReportSchedule> getSchedulesIn(List<Integer> ids) {
		List<ReportSchedule> schedules = null;
		
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			schedules = mapper.selectSchedulesIn(ids);
		} finally {
			session.close();
		}
		
		// Schedules are keyed by id, so duplicate ids in the result collapse to one entry.
		Map<Integer,ReportSchedule> ret = new HashMap<Integer,ReportSchedule>(schedules.size());
		
		for (ReportSchedule rs: schedules) {
			ret.put(rs.getId(), rs);
		}
		
		return ret;
	}
	
	/**
	 * Get all schedules with a certain status.
	 * @param params The query parameters
	 * @return The schedules
	 */
	public List<ReportSchedule> getSchedulesByStatus(Map<String, Object> params) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectSchedulesByStatus(params);
		} finally {
			session.close();
		}
	}

	/**
	 * Return all schedules belonging to a category
	 * @param categoryId The category's id
	 * @return The list of all schedules in the category
	 */
	public List<ReportSchedule> getAllSchedules(int categoryId) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectSchedulesByCategory(categoryId);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Find the next schedule matching <code>s</code>
	 * @param s A schedule to look for. Passing a schedule with a non-null id returns that schedule, regardless of whether it has the other properties
	 * @return The schedule found or null if it wasn't found 
	 */
	public ReportSchedule find(ReportSchedule s) {
		if (s.getId() != null) {
			return getSchedule(s.getId());
		}
		
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.findSchedule(s);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Find all schedules matching <code>s</code>
	 * @param s A schedule to look for. Passing a schedule with a non-null id returns that schedule, regardless of whether it has the other properties
	 * @return The list of schedules found
	 */
	public List<ReportSchedule> findAll(ReportSchedule s) {
		if (s.getId() != null) {
			// If no schedule has this id, the result is a one-element list holding null, not an
			// empty list.
			return Arrays.asList(getSchedule(s.getId()));
		}
		
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.findSchedules(s);
		} finally {
			session.close();
		}
	}

	/**
	 * Find all schedules in category <code>c</code>
	 * @param c A category that must be matched by the found schedules. 
	 * @return The schedules found
	 */
	public List<ReportSchedule> findAll(ScheduleCategory c) {
		ReportSchedule example = new ReportSchedule(false);
		example.setCategory(c);
		
		return findAll(example);
	}

	
	/**
	 * Update schedule <code>s</code>
	 * @param s the schedule
	 * @return The number of update rows
	 */
	public int update(ReportSchedule s) {
		if (s.getId() == null) {
			throw new ScheduleException("Cannot update a schedule without its id.");
		}
		
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			
			updateCount = mapper.updateSchedule(s);
			
			if (updateCount <= 0) {
				return 0;
			}
			
			s = mapper.selectSchedule(s.getId());
		} finally {
			session.close();
		}
		
		return updateCount;
	}

	/**
	 * Deletes a schedule
	 * @param s the schedule
	 * @return 1 if deleted, 0 otherwise. Note that deleting a schedule that is not found returns 0
	 */
	public int delete(ReportSchedule s) {
		if (s == null) {
			return 0;
		}

		if (s.getId() == null) {
			throw new ScheduleException("Cannot delete a schedule without its id.");
		}
		
		// Events are deleted with deleteOnDisk false, so published files stay on disk. Each event
		// commits separately, before the schedule row is removed.
		for (ReportEvent event : new ArrayList<ReportEvent>(getReportEvents(s.getId()))) {
			delete(event, false);
		}

		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.deleteSchedule(s.getId());
		} finally {
			session.close();
		}
		
		return updateCount;
	}

	/**
	 * Deletes a View together with all of its schedules in one serializable transaction, leaving
	 * published files on disk and recording a durable owner for each of their locations.
	 * <p>
	 * The schedules and report history are read first, then read again inside the transaction while
	 * the output locations are locked; if either changed, the transaction is rolled back.
	 *
	 * @param view the persisted View to retire
	 * @param expectedLastModified if not null, the View is only deleted when it still has this revision
	 * @return the schedules deleted in the same transaction as the View
	 */
	public List<ReportSchedule> retireViewAndSchedulesRetainingFiles(ViewInfo view, Long expectedLastModified) {
		// The order below matters. The schedules and history are read outside any lock, so we know
		// which locations to lock. Then both are read again under the lock in a serializable
		// transaction. A writer that added history in between changes the second read, and the
		// retirement aborts instead of deleting history whose locations were never locked.
		if (view == null || view.getId() == null) {
			throw new IllegalArgumentException("A persisted View is required for retirement.");
		}
		List<ReportSchedule> expectedSchedules;
		List<ReportEventInstance> expectedInstances;
		SqlSession readSession = sqlSessionFactory.openSession();
		try {
			ScheduleMapper mapper = readSession.getMapper(ScheduleMapper.class);
			expectedSchedules = selectSchedulesForView(mapper, view.getId());
			expectedInstances = selectEventInstances(mapper, expectedSchedules);
		} finally {
			readSession.close();
		}
		LinkedHashSet<String> expectedLocations = collectLocations(expectedInstances);
		String[] locations = expectedLocations.toArray(new String[expectedLocations.size()]);

		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(locations)) {
			SqlSession session = sqlSessionFactory.openSession();
			int originalIsolation = -1;
			boolean transactionResolved = false;
			try {
				originalIsolation = setSerializableIsolation(session);
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				ViewMapper viewMapper = session.getMapper(ViewMapper.class);
				List<ReportSchedule> schedules = selectSchedulesForView(mapper, view.getId());
				if (!scheduleIds(expectedSchedules).equals(scheduleIds(schedules))) {
					throw new IllegalStateException("The retired View's schedules changed while cleanup was starting.");
				}
				// The history read inside the transaction must match the one taken before locking.
				List<ReportEventInstance> instances = selectEventInstances(mapper, schedules);
				LinkedHashSet<String> transactionLocations = collectLocations(instances);
				// Instance ids are sorted lists, so row order does not matter. The location sets
				// are compared with Set.equals, which ignores order, so a reordering alone never
				// aborts.
				if (!eventInstanceIds(expectedInstances).equals(eventInstanceIds(instances))
						|| !expectedLocations.equals(transactionLocations)) {
					throw new IllegalStateException("The retired View's report History changed while cleanup was starting.");
				}
				// Owners are recorded before the schedules are deleted, so retained files keep an
				// ownership record after their history rows are gone. ensureDurableOwner may
				// return null. That is fatal only for completed, non-email outputs with a
				// non-empty location.
				for (ReportEventInstance instance : instances) {
					for (String location : instance.getLocations()) {
						// Record an owner for each location before its history rows are removed.
						PublishedOutputOwner owner = ensureDurableOwner(
								mapper, location, PublishedOutputOwnership.locationAliases(location));
						if (requiresDurableOwnerBeforeHistoryRemoval(instance, location) && owner == null) {
							throw new IllegalStateException(
									"Retained Publisher output ownership could not be materialized.");
						}
					}
				}
				for (ReportSchedule schedule : schedules) {
					if (mapper.deleteSchedule(schedule.getId()) != 1) {
						throw new IllegalStateException("Unable to delete retired View schedule " + schedule.getId() + ".");
					}
				}
				// This re-read catches a schedule added for the View after the first read. Such a
				// schedule would otherwise be left pointing at a deleted View.
				if (!selectSchedulesForView(mapper, view.getId()).isEmpty()) {
					throw new IllegalStateException("A schedule was added while the retired View was being removed.");
				}
				// With a revision, the delete matches only that revision. Zero rows, whether from
				// a stale revision or a missing View, rolls everything back.
				int deletedViews = expectedLastModified == null
						? viewMapper.deleteView(view.getId())
						: viewMapper.deleteViewIfRevision(view.getId(), expectedLastModified.longValue());
				if (deletedViews != 1) {
					throw new IllegalStateException("Unable to delete retired View "
							+ view.getId() + ".");
				}
				session.commit();
				transactionResolved = true;
				return schedules;
			} catch (RuntimeException | Error e) {
				try {
					session.rollback();
					transactionResolved = true;
				} catch (RuntimeException | Error rollbackFailure) {
					e.addSuppressed(rollbackFailure);
				}
				throw e;
			} finally {
				// Restore the original isolation level before the connection is released.
				if (transactionResolved) {
					restoreTransactionIsolation(session, originalIsolation);
				}
				session.close();
			}
		}
	}

	private static int setSerializableIsolation(SqlSession session) {
		try {
			Connection connection = session.getConnection();
			int originalIsolation = connection.getTransactionIsolation();
			connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			return originalIsolation;
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to serialize retired View cleanup against Publisher writers.", e);
		}
	}

	private static void restoreTransactionIsolation(SqlSession session, int originalIsolation) {
		if (originalIsolation < 0) {
			return;
		}
		try {
			session.getConnection().setTransactionIsolation(originalIsolation);
		} catch (SQLException e) {
			logger.warn("Unable to restore Publisher database transaction isolation.", e);
		}
	}

	private static List<ReportSchedule> selectSchedulesForView(ScheduleMapper mapper, Integer viewId) {
		// Sort by id so that comparing two reads does not depend on the database's row order.
		List<ReportSchedule> schedules = new ArrayList<ReportSchedule>(mapper.selectSchedulesByView(viewId));
		Collections.sort(schedules, new Comparator<ReportSchedule>() {
			@Override
			public int compare(ReportSchedule left, ReportSchedule right) {
				return left.getId().compareTo(right.getId());
			}
		});
		return schedules;
	}

	/**
	 * One query per schedule, with instances appended in schedule order.
	 */
	private static List<ReportEventInstance> selectEventInstances(ScheduleMapper mapper, List<ReportSchedule> schedules) {
		List<ReportEventInstance> instances = new ArrayList<ReportEventInstance>();
		for (ReportSchedule schedule : schedules) {
			ReportEventInstance example = new ReportEventInstance(false);
			example.setScheduleId(schedule.getId());
			instances.addAll(mapper.findEventInstances(example));
		}
		return instances;
	}

	private static LinkedHashSet<String> collectLocations(List<ReportEventInstance> instances) {
		LinkedHashSet<String> locations = new LinkedHashSet<String>();
		for (ReportEventInstance instance : instances) {
			locations.addAll(Arrays.asList(instance.getLocations()));
		}
		return locations;
	}

	private static List<Integer> scheduleIds(List<ReportSchedule> schedules) {
		List<Integer> ids = new ArrayList<Integer>(schedules.size());
		for (ReportSchedule schedule : schedules) {
			ids.add(schedule.getId());
		}
		return ids;
	}

	private static List<Integer> eventInstanceIds(List<ReportEventInstance> instances) {
		List<Integer> ids = new ArrayList<Integer>(instances.size());
		for (ReportEventInstance instance : instances) {
			ids.add(instance.getId());
		}
		// Sort so that the comparison does not depend on the database's row order.
		Collections.sort(ids);
		return ids;
	}

	/**
	 * Decide whether removing the event's history requires a durable owner for the location.
	 * <p>
	 * Only completed, non-email outputs with a non-empty location need one.
	 */
	private static boolean requiresDurableOwnerBeforeHistoryRemoval(ReportEventInstance instance, String location) {
		return hasCompletedStoredOutput(instance)
				&& instance.getReportOption() != ReportTarget.ReportOption.email
				&& location != null && location.length() > 0;
	}

	/**
	 * Deletes all schedules matching <code>s</code>
	 * @param s the example schedule
	 * @return The number of deleted schedules
	 */
	public int deleteByExample(ReportSchedule s) {
		int updateCount = 0;
		
		for (ReportSchedule schedule : new ArrayList<ReportSchedule>(findAll(s))) {
			updateCount += delete(schedule);
		}
		
		return updateCount;
	}

	/**
	 * Adds the target to the store
	 * @param t the target
	 * @return the target that was just added or null if it was not added
	 */
	public ReportTarget add(ReportTarget t) {
		if (t.getId() != null) {
			throw new ScheduleException("Cannot add target with existing id:" + t.getId());
		}
		
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.insertTarget(t);
		} finally {
			session.close();
		}
		
		return (updateCount == 0 ? null : t);
	}

	/**
	 * Adds targets to the schedule with id <code>scheduleId</code> in one transaction
	 * @param targets the targets
	 * @param scheduleId the schedule's id
	 */
	public void addTargets(Collection<ReportTarget> targets, int scheduleId) {
		// scheduleId is written onto each of the caller's target objects. All inserts commit
		// together, and only once the loop has finished.
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			for (ReportTarget target : targets) {
				target.setScheduleId(scheduleId);
				mapper.insertTarget(target);
			}
			session.commit();
		} finally {
			session.close();
		}
	}

	/**
	 * Returns the target with id <code>id</code>
	 * @param id the target's id
	 * @return the target or null if it wasn't found
	 */
	public ReportTarget getTarget(int id) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectTarget(id);
		} finally {
			session.close();
		}
	}

	/**
	 * Returns the targets of schedule <code>s</code>
	 * @param s the schedule
	 * @return the schedule's targets
	 */
	public List<ReportTarget> getTargets(ReportSchedule s) {
		if (s.getId() == null) {
			throw new ScheduleException("Cannot get targets for a schedule without an id.");
		}
		
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectTargets(s.getId());
		} finally {
			session.close();
		}
	}

	/**
	 * Update target <code>t</code>
	 * @param t the target
	 * @return The number of update rows
	 */
	public int update(ReportTarget t) {
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.updateTarget(t);
		} finally {
			session.close();
		}
		
		return updateCount;
	}

	/**
	 * Deletes target <code>t</code>
	 * @param t the target
	 * @return The number of deleted rows
	 */
	public int delete(ReportTarget t) {
		if (t.getId() == null) {
			throw new ScheduleException("Cannot delete a target without its id.");
		}
		
		return deleteTarget(t.getId());
	}

	/**
	 * Deletes the target with id <code>id</code>
	 * @param id the target's id
	 * @return The number of deleted rows
	 */
	public int deleteTarget(int id) {
		SqlSession session = sqlSessionFactory.openSession(true);
		
		int updateCount = 0;
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			updateCount = mapper.deleteTarget(id);
		} finally {
			session.close();
		}
		
		return updateCount;
	}

	/**
	 * Returns the next event group id
	 * @return the next event group id
	 */
	public int getNextEventGroupId() {
		// Auto-commit session, so the id is consumed even if the caller's work later fails.
		SqlSession session = sqlSessionFactory.openSession(true);
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectNextEventGroupId();
		} finally {
			session.close();
		}
	}

	/**
	 * Adds the event instance to the store
	 * @param rei the event instance
	 * @return the instance that was just added or null if it was not added
	 */
	public ReportEventInstance add(ReportEventInstance rei) {
		if (rei.getId() != null) {
			throw new ScheduleException("Cannot add an event instance with existing id:" + rei.getId());
		}
		
		int updateCount = 0;
		
		// The insert runs under the location lock, so it cannot interleave with an ownership claim
		// or retirement on the same paths.
		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(rei.getLocations())) {
			SqlSession session = sqlSessionFactory.openSession(true);
			try {
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				updateCount = mapper.insertEventInstance(rei);
			} finally {
				session.close();
			}
		}
		
		return (updateCount == 0 ? null : rei);
	}

	/**
	 * Finds all event instances matching the non-null values in <code>rei</code>.
	 * @param rei the example
	 * @return The matching event instances
	 */
	public List<ReportEventInstance> findEventInstances(ReportEventInstance rei) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.findEventInstances(rei);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Finds the latest completed event instance having the given location.
	 */
	public ReportEventInstance findLatestEventInstanceByLocation(String location) {
		return findLatestEventInstanceByLocationGroups(Arrays.asList(Arrays.asList(location)));
	}

	/**
	 * Finds the latest completed event instance having any location in the list.
	 */
	public ReportEventInstance findLatestEventInstanceByLocations(List<String> locations) {
		ArrayList<List<String>> groups = new ArrayList<List<String>>();
		if (locations != null) {
			for (String location : locations) {
				groups.add(Arrays.asList(location));
			}
		}
		return findLatestEventInstanceByLocationGroups(groups);
	}

	/**
	 * Finds the latest event instance for the location groups, or null if it has not completed.
	 */
	public ReportEventInstance findLatestEventInstanceByLocationGroups(List<List<String>> locationGroups) {
		ReportEventInstance newest = findLatestEventInstanceAttemptByLocationGroups(locationGroups);
		// The newest attempt is chosen first, whatever its status. If that attempt did not
		// complete, the result is null, even when an older completed instance exists.
		return hasCompletedStoredOutput(newest) ? newest : null;
	}

	/**
	 * Returns the latest event instance having any location in the groups, regardless of its status.
	 */
	public ReportEventInstance findLatestEventInstanceAttemptByLocationGroups(List<List<String>> locationGroups) {
		List<Map<String, Object>> candidates = buildLocationCandidates(locationGroups);

		// With no usable candidate the database is not queried.
		if (candidates.isEmpty()) {
			return null;
		}

		SqlSession session = sqlSessionFactory.openSession();

		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.findLatestEventInstanceByLocations(candidates);
		} finally {
			session.close();
		}
	}

	/**
	 * Finds the recorded owner of a location given its aliases. Returns a placeholder instance with
	 * id -1 and status error if the location cannot be normalized or if only alias markers exist,
	 * and null if nothing is recorded.
	 */
	public ReportEventInstance findPublishedOutputOwner(List<String> locationAliases) {
		// Null means nothing is recorded or no alias is usable. The placeholder from
		// unavailableOwner means ownership exists but cannot be resolved, either because the key
		// cannot be normalized or because only alias markers are present.
		List<String> markers = boundedLocationKeys(locationAliases);
		if (markers.isEmpty()) {
			return null;
		}
		String canonicalKey = PublishedOutputOwnership.canonicalLocationKey(markers.get(0));
		if (canonicalKey == null) {
			return unavailableOwner();
		}
		SqlSession session = sqlSessionFactory.openSession();
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			PublishedOutputOwner owner = mapper.selectPublishedOutputOwner(canonicalKey);
			if (owner != null) {
				return owner.toEventInstance();
			}
			if (mapper.countPublishedOutputAliasMarkers(markers) > 0) {
				return unavailableOwner();
			}
			return null;
		} finally {
			session.close();
		}
	}

	/**
	 * Id -1 with status error marks an owner that cannot be resolved, which is distinct from the
	 * null returned when nothing is recorded.
	 */
	private static ReportEventInstance unavailableOwner() {
		ReportEventInstance instance = new ReportEventInstance(false);
		instance.setId(-1);
		instance.setStatus(ReportEventInstanceStatus.error);
		return instance;
	}

	/**
	 * Marks the instance as running if it still has the expected status and timestamps, and claims
	 * ownership of its output locations in the same transaction.
	 * @return the claim generation, or -1 for email reports
	 */
	public long beginPublishedOutputWrite(ReportEventInstance instance,
			ReportEventInstanceStatus expectedStatus, Date expectedExecutionStart, Date expectedExecutionEnd) {
		// Preconditions: a persisted instance whose in-memory status equals expectedStatus. That
		// status may not be running, disabled or aborted, and an execution start is required.
		if (instance == null || instance.getId() == null || expectedStatus == null
				|| instance.getStatus() != expectedStatus
				|| expectedStatus == ReportEventInstanceStatus.running
				|| expectedStatus == ReportEventInstanceStatus.disabled
				|| expectedStatus == ReportEventInstanceStatus.aborted) {
			throw new IllegalArgumentException(
					"A persisted, non-active report instance and its expected status are required.");
		}
		if (instance.getExecutionStart() == null) {
			throw new IllegalArgumentException("A report execution start time is required.");
		}
		// The new start time must be later than the previous start and end times.
		long priorTimestamp = Long.MIN_VALUE;
		if (expectedExecutionStart != null) {
			priorTimestamp = Math.max(priorTimestamp, expectedExecutionStart.getTime());
		}
		if (expectedExecutionEnd != null) {
			priorTimestamp = Math.max(priorTimestamp, expectedExecutionEnd.getTime());
		}
		if (instance.getExecutionStart().getTime() <= priorTimestamp) {
			throw new IllegalArgumentException(
					"A report execution must advance its persisted timestamp generation.");
		}
		long generation;
		// Claim fields are cleared before anything can throw. A failed begin then never leaves the
		// previous generation on the instance.
		instance.setPublishedOutputClaimGeneration(null);
		instance.setPublishedOutputWritePersisted(false);
		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(instance.getLocations())) {
			SqlSession session = sqlSessionFactory.openSession();
			try {
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				// The conditional update matches only while status and both timestamps are still
				// as expected. Exactly one row means this caller won the race; zero means another
				// worker got there first.
				if (mapper.beginEventInstanceWrite(instance.getId(), expectedStatus,
						expectedExecutionStart, expectedExecutionEnd, instance.getExecutionStart()) != 1) {
					throw new IllegalStateException(
							"Another worker already began or completed this report event.");
				}
				instance.setStatus(ReportEventInstanceStatus.running);
				generation = claimPublishedOutput(mapper, instance, instance.getLocations());
				session.commit();
			} finally {
				session.close();
			}
		}
		return generation;
	}

	/**
	 * Persists a terminal state and refreshes the matching ownership claim in one transaction.
	 * Without a claim generation, no owner rows are changed.
	 */
	public int completePublishedOutputWrite(ReportEventInstance instance) {
		if (instance == null || instance.getId() == null || instance.getStatus() == null
				|| instance.getStatus() == ReportEventInstanceStatus.running
				|| instance.getStatus() == ReportEventInstanceStatus.pending) {
			throw new IllegalArgumentException("A terminal report instance is required.");
		}
		int updated;
		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(instance.getLocations())) {
			SqlSession session = sqlSessionFactory.openSession();
			try {
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				Long generation = instance.getPublishedOutputClaimGeneration();
				// Every claimed location must still be owned by this instance and generation.
				List<String> keys = canonicalLocationKeys(instance.getLocations());
				// When a generation is held, every distinct canonical key must still be owned by
				// this instance and generation. No normalizable key at all is treated as lost
				// ownership.
				if (generation != null && (keys.isEmpty()
						|| mapper.countMatchingPublishedOutputOwner(keys,
								instance.getId(), generation) != keys.size())) {
					throw new IllegalStateException("Published output ownership changed before persistence.");
				}
				updated = mapper.completeEventInstanceWrite(instance);
				if (updated != 1) {
					throw new IllegalStateException(
							"Another worker already completed this report event.");
				}
				if (generation != null) {
					PublishedOutputOwner owner = owner(instance, generation);
					// Fewer refreshed rows than canonical keys means an owner row changed. More
					// rows than keys is accepted.
					if (mapper.refreshPublishedOutputOwner(owner) < keys.size()) {
						throw new IllegalStateException("Published output ownership changed before persistence.");
					}
				}
				session.commit();
				// Set only after the commit succeeds, so a failed commit leaves the flag false.
				instance.setPublishedOutputWritePersisted(true);
			} finally {
				session.close();
			}
		}
		return updated;
	}

	/**
	 * Marks a pending instance as failed if it still has the expected timestamps.
	 * @return true if the instance was changed
	 */
	public boolean failPendingOutputWrite(ReportEventInstance instance,
			Date expectedExecutionStart, Date expectedExecutionEnd) {
		// Only an in-memory error status with an end time is written, and then only while the
		// database row is still pending with the expected timestamps. Otherwise the method returns
		// false without touching the database.
		if (instance == null || instance.getId() == null
				|| instance.getStatus() != ReportEventInstanceStatus.error
				|| instance.getExecutionEnd() == null) {
			return false;
		}
		SqlSession session = sqlSessionFactory.openSession();
		int changed;
		try {
			changed = session.getMapper(ScheduleMapper.class).failEventInstanceBeforeWrite(
					instance.getId(), ReportEventInstanceStatus.pending,
					expectedExecutionStart, expectedExecutionEnd, instance.getExecutionEnd());
			session.commit();
			if (changed == 1) {
				instance.setPublishedOutputWritePersisted(true);
			}
		} finally {
			session.close();
		}
		return changed == 1;
	}

	/**
	 * Every distinct canonical key of the instance's locations must be owned by this instance
	 * under its current generation. Throws rather than returning a flag.
	 */
	public void validatePublishedOutputClaim(ReportEventInstance instance) {
		if (instance == null || instance.getId() == null
				|| instance.getPublishedOutputClaimGeneration() == null) {
			throw new IllegalStateException("Published output has no active ownership claim.");
		}
		List<String> keys = canonicalLocationKeys(instance.getLocations());
		if (keys.isEmpty()) {
			throw new IllegalStateException("Published output has no normalized location.");
		}
		SqlSession session = sqlSessionFactory.openSession();
		try {
			int matches = session.getMapper(ScheduleMapper.class).countMatchingPublishedOutputOwner(
					keys, instance.getId(), instance.getPublishedOutputClaimGeneration());
			if (matches != keys.size()) {
				throw new IllegalStateException("Published output ownership changed before the write began.");
			}
		} finally {
			session.close();
		}
	}

	/**
	 * A single auto-commit statement, with no location lock taken.
	 */
	public int terminalizeAllActivePublishedOutputOwners() {
		SqlSession session = sqlSessionFactory.openSession(true);
		try {
			return session.getMapper(ScheduleMapper.class).terminalizeAllActivePublishedOutputOwners();
		} finally {
			session.close();
		}
	}

	/**
	 * Runs inside the caller's transaction after the instance was marked running. Email reports
	 * take no claim and return -1. A file report must have at least one normalizable location, and
	 * the database row must also be running.
	 */
	private long claimPublishedOutput(ScheduleMapper mapper, ReportEventInstance instance,
			String[] locations) {
		List<String> canonicalKeys = canonicalLocationKeys(locations);
		if (instance.getReportOption() == ReportTarget.ReportOption.email) {
			instance.setPublishedOutputClaimGeneration(null);
			return -1L;
		}
		if (canonicalKeys.isEmpty()) {
			throw new IllegalStateException("A file-publishing report has no normalized output location.");
		}
		ReportEventInstance persisted = mapper.selectEventInstance(instance.getId());
		if (persisted == null || persisted.getStatus() != ReportEventInstanceStatus.running
				|| instance.getStatus() != ReportEventInstanceStatus.running) {
			throw new IllegalStateException("The report event is not the active writer.");
		}
		// A single generation is shared by all locations of this claim.
		// validatePublishedOutputClaim and completePublishedOutputWrite then count matches against
		// it.
		long generation = mapper.selectNextPublishedOutputClaimGeneration();
		PublishedOutputOwner owner = owner(instance, generation);
		// Record the owner under every alias of each location, including its canonical key.
		for (String location : locations) {
			String canonicalKey = PublishedOutputOwnership.canonicalLocationKey(location);
			if (canonicalKey == null) {
				throw new IllegalStateException("Published output location cannot be normalized.");
			}
			// The canonical key is appended so it is always written, but boundedLocationKeys below
			// can still drop it if it is empty, longer than 1024, or contains ';'.
			List<String> markers = PublishedOutputOwnership.locationAliases(location);
			if (!markers.contains(canonicalKey)) markers.add(canonicalKey);
			owner.setCanonicalLocationKey(canonicalKey);
			for (String key : boundedLocationKeys(markers)) {
				owner.setLocationKey(key);
				int changed = mapper.updatePublishedOutputOwner(owner);
				if (changed == 0) {
					changed = mapper.insertPublishedOutputOwner(owner);
				}
				if (changed != 1) {
					throw new IllegalStateException("Published output ownership could not be claimed.");
				}
			}
		}
		instance.setPublishedOutputClaimGeneration(generation);
		return generation;
	}

	private static PublishedOutputOwner owner(
			ReportEventInstance instance, Long generation) {
		PublishedOutputOwner owner = new PublishedOutputOwner();
		owner.setOwnerEventInstanceId(instance.getId());
		// A null status is recorded as "pending".
		owner.setOwnerStatus(instance.getStatus() == null ? "pending" : instance.getStatus().name());
		owner.setOriginEdition(instance.getOriginEdition());
		owner.setOriginLicenseEvidence(instance.getOriginLicenseEvidence());
		owner.setClaimGeneration(generation);
		return owner;
	}

	// Distinct canonical keys of the locations, skipping those that cannot be normalized.
	private static List<String> canonicalLocationKeys(String[] locations) {
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		if (locations != null) {
			for (String location : locations) {
				String key = PublishedOutputOwnership.canonicalLocationKey(location);
				if (key != null) keys.add(key);
			}
		}
		return new ArrayList<String>(keys);
	}

	// Distinct non-empty aliases of at most 1024 characters without ';', in their original order.
	private static List<String> boundedLocationKeys(List<String> aliases) {
		LinkedHashSet<String> keys = new LinkedHashSet<String>();
		if (aliases != null) {
			for (String alias : aliases) {
				if (alias == null || alias.length() == 0
						|| alias.length() > 1024
						|| alias.indexOf(';') >= 0) {
					continue;
				}
				keys.add(alias);
			}
		}
		return new ArrayList<String>(keys);
	}

	/**
	 * The rank is the index of the group the location came from. Locations are deduplicated on
	 * their escaped form, so the first group containing a location keeps it. Null, empty and
	 * ';'-containing entries are dropped; unlike boundedLocationKeys there is no length limit.
	 */
	private static List<Map<String, Object>> buildLocationCandidates(List<List<String>> locationGroups) {
		List<Map<String, Object>> candidates = new ArrayList<Map<String, Object>>();
		if (locationGroups == null) {
			return candidates;
		}
		LinkedHashSet<String> seenLocations = new LinkedHashSet<String>();

		for (int rank = 0; rank < locationGroups.size(); rank++) {
			List<String> aliases = locationGroups.get(rank);
			if (aliases == null) {
				continue;
			}
			for (String location: aliases) {
				if (location == null || location.length() == 0
						|| location.indexOf(';') >= 0) {
					continue;
				}
				String escaped = escapeLikePattern(location);
				if (!seenLocations.add(escaped)) {
					continue;
				}
				Map<String, Object> candidate = new HashMap<String, Object>();
				candidate.put("location", escaped);
				candidate.put("rank", rank);
				candidates.add(candidate);
			}
		}

		return candidates;
	}

	/**
	 * Null-safe: a null instance counts as not completed. Both completed and success count as
	 * stored output.
	 */
	static boolean hasCompletedStoredOutput(ReportEventInstance instance) {
		return instance != null
				&& (instance.getStatus() == ReportEventInstanceStatus.completed
						|| instance.getStatus() == ReportEventInstanceStatus.success);
	}

	/**
	 * '!' is escaped first so the escapes added for '%' and '_' are not doubled. For example, a_%!
	 * becomes a!_!%!!.
	 */
	static String escapeLikePattern(String value) {
		return value.replace("!", "!!").replace("%", "!%").replace("_", "!_");
	}

	/**
	 * Updates the event instance <code>rei</code>. If it holds an ownership claim, the claim is
	 * checked and refreshed in the same transaction.
	 * @param rei The new information
	 * @return The number of updated rows 
	 */
	public int update(ReportEventInstance rei) {
		// Without a claim generation this is a plain update, and 0 rows is returned rather than
		// thrown. With one, the row must exist and the claim is checked and refreshed in the same
		// transaction.
		if (rei.getId() == null) {
			throw new ScheduleException("Cannot update an instance without its id.");
		}
		int updated;
		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(rei.getLocations())) {
			SqlSession session = sqlSessionFactory.openSession();
			try {
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				updated = mapper.updateEventInstance(rei);
				Long generation = rei.getPublishedOutputClaimGeneration();
				if (generation != null) {
					if (updated != 1) {
						throw new IllegalStateException("The report event disappeared before output completion.");
					}
					List<String> keys = canonicalLocationKeys(rei.getLocations());
					if (keys.isEmpty() || mapper.countMatchingPublishedOutputOwner(
							keys, rei.getId(), generation) != keys.size()) {
						throw new IllegalStateException("Published output ownership changed before persistence.");
					}
					PublishedOutputOwner owner = owner(rei, generation);
					if (mapper.refreshPublishedOutputOwner(owner) < keys.size()) {
						throw new IllegalStateException("Published output ownership changed before persistence.");
					}
				}
				session.commit();
			} finally {
				session.close();
			}
		}
		return updated;
	}
	
	/**
	 * Deletes an event instance from the database. Note that this doesn't delete any published files.
	 * @param id the id of the instance to delete
	 * @return the number of rows deleted
	 */
	public int deleteEventInstance(int id) {
		// The instance is read before the lock is taken, to learn which locations to lock. Owners
		// are made durable before the row is removed, so the files keep an ownership record.
		ReportEventInstance instance = getEventInstance(id);
		if (instance == null) {
			return 0;
		}
		String[] locations = instance.getLocations();
		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(locations)) {
			SqlSession session = sqlSessionFactory.openSession();
			try {
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				for (String location : locations) {
					ensureDurableOwner(mapper, location,
							PublishedOutputOwnership.locationAliases(location));
				}
				int deleted = mapper.deleteEventInstance(id);
				session.commit();
				return deleted;
			} finally {
				session.close();
			}
		}
	}

	/**
	 * Returns the event instance with id <code>id</code>
	 * @param id The instance's id
	 * @return The event instance or null if it wasn't found
	 */
	public ReportEventInstance getEventInstance(int id) {
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectEventInstance(id);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Returns all event instances for schedule <code>scheduleId</code> with status in <code>statuses</code>
	 * @param scheduleId the schedule's id
	 * @param statuses the list of status codes
	 * @return The instances satisfying the criteria
	 */
	public List<ReportEventInstance> getEventInstances(int scheduleId, List<ReportEventInstanceStatus> statuses) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("scheduleId", scheduleId);
		params.put("list", statuses);
		
		SqlSession session = sqlSessionFactory.openSession();
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			return mapper.selectEventInstancesIn(params);
		} finally {
			session.close();
		}
	}
	
	/**
	 * Adds a list of messages to event instance <code>rei</code>
	 * @param rei the instance
	 * @param msgs the list of messages
	 * @return the number of added messages
	 */
	public int addEventMessages(ReportEventInstance rei, List<EventMessage> msgs) {
		SqlSession session = sqlSessionFactory.openSession(true);
		int addedCount = 0; 
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
			// Only messages whose insert reported a row are appended to the instance's list. Where
			// truncation happened, the appended object is the truncated copy, not the caller's.
			// Each insert commits on its own.
			List<EventMessage> existingMsgs = rei.getMessages();
			
			for (EventMessage msg: msgs) {
				String msgText = StringUtils.truncate(msg.getMessage(), MAX_MESSAGE_LENGTH);
				
				if (msgText != msg.getMessage()) {
					logger.info("Message too long, truncating: " + msg.getMessage());
					msg = new EventMessage(msg.getType(), msg.getTime(), msgText, msg.getCause());
				}
				msg.setEventInstanceId(rei.getId());
				if (mapper.insertEventMessage(msg) > 0) {
					existingMsgs.add(msg);
					addedCount++;
				}
			}
		} finally {
			session.close();
		}
		
		return addedCount;
	}

	/**
	 * Replaces the messages for the event instance in the database with a list of new messages. 
	 * @param rei the event instance to replace the messages for
	 * @param msgs the list of new messages
	 */
	public void replaceEventMessages(ReportEventInstance rei, List<EventMessage> msgs) {
		// The same list must not be passed as both arguments. existingMsgs.clear() below would
		// empty msgs before it is re-added, and every message would be lost.
		if (msgs == rei.getMessages()) {
			String errorMsg = "msgs should never be the same object as rei.getMessages().";
			logger.error(errorMsg);
			throw new IllegalArgumentException(errorMsg);
		}
		
		List<EventMessage> existingMsgs = rei.getMessages();
		SqlSession session = sqlSessionFactory.openSession(true);
		
		try {
			ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);

			// The delete is committed in its own session before the new messages are added. A
			// failure while adding leaves the instance with fewer messages than before.
			mapper.deleteEventMessages(rei.getId());
			existingMsgs.clear();
		} finally {
			session.close();
		}
		
		addEventMessages(rei, msgs);
	}

	/**
	 * Adds a list of report event objects to the database
	 * @param events the list of event objects
	 * @param scheduleId the id of the schedule that generated these events
	 * @return the event group id
	 */
	public int addReportEvents(Collection<ReportEvent> events, int scheduleId) {
		int eventGroupId = 0;
		List<String> outputLocations = new ArrayList<String>();
		for (ReportEvent event : events) {
			for (ReportEventInstance instance : event.getInstances()) {
				outputLocations.addAll(Arrays.asList(instance.getLocations()));
			}
		}
		// All locations of all events are locked before the session opens, so the inserts cannot
		// interleave with an ownership claim on any of them.
		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(outputLocations.toArray(new String[outputLocations.size()]))) {
			SqlSession session = sqlSessionFactory.openSession();
			try {
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				
				for (ReportEvent event : events) {
					// getNextEventGroupId opens its own auto-commit session, so a group id is
					// consumed even if this transaction later fails. Each event gets one group id.
					// The value returned is the last event's, or 0 when events is empty.
					eventGroupId = getNextEventGroupId();
					
					for (ReportEventInstance instance : event.getInstances()) {
						instance.setScheduleId(scheduleId);
						instance.setEventGroupId(eventGroupId);
						
						mapper.insertEventInstance(instance);
						Integer instanceId = instance.getId();
						
						for (EventMessage msg: instance.getMessages()) {
							String msgText = StringUtils.truncate(msg.getMessage(), MAX_MESSAGE_LENGTH);
							
							if (msgText != msg.getMessage()) {
								logger.info("Message too long, truncating: " + msg.getMessage());
								msg = new EventMessage(msg.getType(), msg.getTime(), msgText, msg.getCause());
							}
							msg.setEventInstanceId(instanceId);
							mapper.insertEventMessage(msg);
						}
					}
				}
				session.commit();
			} finally {
				session.close();
			}
		}
		
		return eventGroupId;
	}

	/**
	 * Return the <code>ReportEvent</code> associated with event group id <code>eventGroupId</code>
	 * @param eventGroupId the event group id
	 * @return the event or null if not event instances had this group id
	 */
	public ReportEvent getReportEvent(int eventGroupId) {
		ReportEventInstance rei = new ReportEventInstance(false);
		rei.setEventGroupId(eventGroupId);
		
		List<ReportEventInstance> instances = findEventInstances(rei);
		
		return instances.isEmpty() ? null : new ReportEvent(instances);
	}
	
	/**
	 * Returns the report events for a schedule <code>scheduleId</code>
	 * @param scheduleId the schedule id 
	 * @return The list of report events
	 */
	public List<ReportEvent> getReportEvents(int scheduleId) {
		List<ReportEvent> reportEvents = new ArrayList<ReportEvent>();
		Integer currentRepEvId = null;
		ReportEvent re = null;
		
		ReportEventInstance rei = new ReportEventInstance(false);
		rei.setScheduleId(scheduleId);
		List<ReportEventInstance> instances = findEventInstances(rei);
		
		
		for (ReportEventInstance instance: instances) {
			Integer repEvId = instance.getEventGroupId();
		
			// Instances are grouped only while consecutive. Two runs of the same group id that are
			// not adjacent in the result become two separate events. repEvId is compared via
			// equals, so it must be non-null.
			if (!repEvId.equals(currentRepEvId)) {
				currentRepEvId = repEvId;
				re = new ReportEvent();
				reportEvents.add(re);
			}
			re.add(instance);
		}
		
		return reportEvents;
	}
	
	/**
	 * Delete the complete report event (and spawned instances) from the database. Passing true for <code>deleteOnDisk</code> causes the method
	 * to tombstone and, after a successful commit, delete the output files still owned by this event. 
	 * @param re the event
	 * @param deleteOnDisk true to delete the event's owned files on disk
	 * @return 1 if deleted, 0 otherwise. Note that deleting an event which is not found in the database returns 0
	 */
	public int delete(ReportEvent re, boolean deleteOnDisk) {
		// Returns 1 when any row was deleted, however many instances the event had.
		ReportEventInstance first = re.getFirst();
		
		if (first == null) {
			logger.warn("The ReportEvent is empty, nothing to delete.");
			return 0;
		}
		
		List<String> locations = new ArrayList<String>();
		
		for (ReportEventInstance instance: re.getInstances()) {
			locations.addAll(Arrays.asList(instance.getLocations()));
		}
		
		int updateCount = 0;
		List<String> locationsToUnlink = new ArrayList<String>();
		try (PublishedOutputOwnership.Scope ignored = PublishedOutputOwnership.lock(locations.toArray(new String[locations.size()]))) {
			SqlSession session = sqlSessionFactory.openSession();
			try {
				ScheduleMapper mapper = session.getMapper(ScheduleMapper.class);
				for (String location: locations) {
					List<String> keys = PublishedOutputOwnership.locationAliases(location);
					PublishedOutputOwner owner = ensureDurableOwner(mapper, location, keys);
					String canonicalKey = PublishedOutputOwnership.canonicalLocationKey(location);
					ReportEventInstance persistedOwner = owner == null ? null
							: mapper.selectEventInstance(owner.getOwnerEventInstanceId());
					// Only outputs whose owner belongs to this event are tombstoned and unlinked.
					if (deleteOnDisk && owner != null && canonicalKey != null && persistedOwner != null
							&& persistedOwner.getEventGroupId() != null
							&& persistedOwner.getEventGroupId().equals(first.getEventGroupId())) {
						// The tombstone matches the owner's current instance and claim generation.
						// A concurrent claim makes it match nothing, and the whole delete is
						// rolled back.
						long tombstoneGeneration = mapper.selectNextPublishedOutputClaimGeneration();
						int tombstoned = mapper.tombstonePublishedOutputOwner(canonicalKey,
								owner.getOwnerEventInstanceId(), owner.getClaimGeneration(),
								tombstoneGeneration);
						if (tombstoned < 1) {
							throw new IllegalStateException("Published output ownership changed before deletion.");
						}
						locationsToUnlink.add(location);
					}
				}
				updateCount = mapper.deleteReportEvent(first.getEventGroupId());
				session.commit();
			} finally {
				session.close();
			}
			// Files are removed only after a commit that deleted rows, and the location lock is
			// still held. A failed unlink is only logged, because the database change is already
			// committed.
			if (updateCount > 0) {
				for (String location: locationsToUnlink) {
					if (!PublishedOutputFiles.deletePublishedOutput(location)) {
						logger.warn("Unable to remove tombstoned Publisher output: " + location);
					}
				}
			}
		}
		return updateCount > 0 ? 1 : 0;
	}

	/**
	 * Gives the location a durable owner row and returns it. An existing owner under the canonical
	 * key is returned unchanged. Returns null, writing nothing, when no alias passes
	 * boundedLocationKeys or the location has no canonical key. Otherwise it builds a new owner
	 * from the latest event instance found for the aliases, whatever that instance's status. If no
	 * such instance exists, or alias markers are already recorded, it builds a tombstone owner
	 * with id -1 instead.
	 */
	private PublishedOutputOwner ensureDurableOwner(ScheduleMapper mapper, String location,
			List<String> keys) {
		keys = boundedLocationKeys(keys);
		String canonicalKey = PublishedOutputOwnership.canonicalLocationKey(location);
		if (keys.isEmpty() || canonicalKey == null) {
			return null;
		}
		if (!keys.contains(canonicalKey)) keys.add(canonicalKey);
		PublishedOutputOwner owner = mapper.selectPublishedOutputOwner(canonicalKey);
		if (owner != null) return owner;
		// An existing alias marker suppresses the history lookup. A location that once had
		// recorded ownership therefore becomes a tombstone rather than going to whichever instance
		// last wrote there.
		boolean hasMarker = mapper.countPublishedOutputAliasMarkers(keys) > 0;
		List<Map<String, Object>> candidates = buildLocationCandidates(Arrays.asList(keys));
		ReportEventInstance legacy = !hasMarker && !candidates.isEmpty() ? mapper.findLatestEventInstanceByLocations(candidates) : null;
		long generation = mapper.selectNextPublishedOutputClaimGeneration();
		if (legacy == null) {
			owner = new PublishedOutputOwner();
			owner.setOwnerEventInstanceId(-1);
			owner.setOwnerStatus("tombstone");
			owner.setClaimGeneration(generation);
		} else {
			owner = owner(legacy, generation);
		}
		owner.setCanonicalLocationKey(canonicalKey);
		// Record the owner under every alias key.
		for (String key : keys) {
			owner.setLocationKey(key);
			int changed = mapper.updatePublishedOutputOwner(owner);
			if (changed == 0) {
				changed = mapper.insertPublishedOutputOwner(owner);
			}
			if (changed != 1) {
				throw new IllegalStateException(
						"Legacy published output ownership could not be materialized.");
			}
		}
		// The loop leaves the last alias in locationKey, so the returned owner is reset to
		// describe the canonical row.
		owner.setLocationKey(canonicalKey);
		owner.setCanonicalLocationKey(canonicalKey);
		return owner;
	}

}
