/*
 * Runs one instance's side of a JMS data service. It connects five messaging clients, consumes the
 * alert, job, request and ui queues on worker thread pools, and handles the data-control-t topic
 * for leader elections, admin commands, status queries and backup/restore exchanges between
 * instances. start() wires the listeners, broadcasts an election start and schedules a
 * missing-heartbeat check; stop() reverses this after draining in-flight work. Each election
 * collects registrations for twenty seconds and picks the alphabetically first id, which then
 * sends periodic heartbeats. A connection failure reported through the shared transport listener
 * drops leadership and starts a timer that retries start() every thirty seconds.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.DataServiceDatasourceHandler;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.datastorage.AppDatabaseDatasource;
import com.sl.surveyor.event.DataServiceStatusEvent;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.report.NamedThreadFactory;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.surveyor.utils.Offerings;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.TextMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.transport.TransportListener;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Executors are created once in the constructor and reused by every later start(), including
 * restarts from the reconnect timer; stop() shuts them down.
 */
public class SurveyorDataService {

	// External commands
	public static final String ADMIN_CHANGE = "admin-change";
	/**
	 * Request names compared against the "request" field of data-control-t messages; ADMIN_CHANGE
	 * and EXECUTE_SCRIPT are matched exactly with equals, unlike the election names.
	 */
	public static final String EXECUTE_SCRIPT = "execute-script";
	/**
	 * Values of requestParams.type in an admin-change request, dispatched by
	 * handleAdminChangeRequest; only the two daily-run values produce a reply body.
	 */
	private static final String ADMIN_CHANGE_START_DAILY_NOW = "start-daily-now";
	private static final String ADMIN_CHANGE_SCHEDULE_DAILY_NOW = "schedule-daily-now";
	private static final String ADMIN_CHANGE_DAILY_START_UPDATED = "daily-start-time-updated";
	private static final String ADMIN_CHANGE_SERVICES_UPDATED = "services-updated";
	private static final String ADMIN_CHANGE_DATASOURCES_UPDATED = "datasources-updated";
	/**
	 * Matched ignoring case and answered with this instance's status on the message's reply-to
	 * destination.
	 */
	private static final String ADMIN_GET_STATUS_REQUEST = "get-status";

	/**
	 * Optional epoch-millisecond key inside requestParams of alert and job messages; when it lies
	 * in the future the message is re-sent to its own queue after the delay, with this key removed
	 * so the second delivery runs at once.
	 */
	private static final String RUN_NOT_BEFORE = "run-not-before";
	
	/**
	 * Control-topic requests for the primary/secondary backup exchange and service status; each
	 * carries its sender in "host" (or "id") and its details in requestParams.
	 */
	public static final String SERVICE_ACTION_SCHEDULED = "service-action-scheduled";
	public static final String SERVICE_BACKUP_COMPLETE = "service-backup-complete";
	public static final String SERVICE_RESTORE_COMPLETE = "service-restore-complete";
	public static final String SERVICE_REQUEST_BACKUP_FILE = "service-request-backup-file";
	public static final String SERVICE_RESTORE_BACKUP_FILE = "service-restore-backup-file";
	public static final String SERVICE_HEARTBEAT = "service-heartbeat";
	public static final String GET_SERVICE_STATUS = "get-service-status";
	public static final String GET_SERVICE_CLIENTS = "get-service-clients";
	public static final String SET_SERVICE_RESTORE = "set-service-restore";
	
	/** Client for queue: data-alert-q */
	private MQClient clientQueueAlert;
	/** Client for queue: data-job-q */
	private MQClient clientQueueJob;
	/** Client for queue: data-ui-q */
	private MQClient clientQueueUi;
	/** Client for queue: data-request-q */
	private MQClient clientQueueRequest;
	/** Client for topic: data-control-t */
	private MQClient clientTopicControl;

	// map for disabled clients
	private HashMap<String, String> disabledClients = new HashMap<String, String>();

	// election topics
	private static final String TOPIC_ELECTION_START = "election-start";
	/**
	 * A registration adds the sender id to dasInstances, unregister removes it, and a leader
	 * heartbeat only refreshes leaderHeartbeatTimestamp.
	 */
	private static final String TOPIC_ELECTION_REGISTER = "election-register";
	private static final String TOPIC_UNREGISTER = "unregister";
    private static final String TOPIC_LEADER_HEARTBEAT = "election-leader-heartbeat";
	/**
	 * Set by finishElection and cleared on transport failure; the heartbeat task reads it on every
	 * run, so an instance that is no longer leader stops sending heartbeats even before its task
	 * is cancelled.
	 */
	private AtomicBoolean isLeader = new AtomicBoolean(false);
	/**
	 * Ids registered in the current election; cleared on each election-start, read by
	 * finishElection on a scheduler thread and exposed through getInstances, hence a copy-on-write
	 * set.
	 */
	private Set<String> dasInstances = new CopyOnWriteArraySet<String>();

	// running totals
	private AtomicInteger runningQueueAlert = new AtomicInteger(0);
	/**
	 * Messages currently being handled per destination, incremented on entry and decremented in
	 * finally; getRunningTotal sums them so stop() can wait for zero.
	 */
	private AtomicInteger runningQueueJob = new AtomicInteger(0);
	private AtomicInteger runningQueueUi = new AtomicInteger(0);
	private AtomicInteger runningQueueRequest = new AtomicInteger(0);
	private AtomicInteger runningTopicControl = new AtomicInteger(0);

	/**
	 * How long each instance collects registrations after an election-start before choosing a
	 * leader.
	 */
	private static final int ELECTION_DURATION_SECS = 20;
    /**
     * Leader heartbeat interval; the missing-heartbeat check runs at twice this, every 120
     * seconds, and calls an election when the last heartbeat is more than 120 seconds old.
     */
    private static final int HEARTBEAT_PERIOD_SECS = 60;
    /**
     * JSON key under which every outgoing control message carries this instance's id; handlers
     * read the sender from it first and fall back to "id".
     */
    private static final String SENT_FROM = "host";

	private static final Logger logger = Logger.getLogger(SurveyorDataService.class);

	/**
	 * Shared by all five clients through connect(); only onException acts.
	 */
	private TransportListener transportListener = new TransportListener() {

		@Override
		public void transportResumed() {
		}

		@Override
		public void transportInterupted() {
		}

		@Override
		public void onException(IOException exception) {
			// Tear-down order: disconnect every client, give up leadership, cancel the election,
			// heartbeat and re-election tasks, then start the retry timer and announce the change.
			// All five clients share this listener, so several failures repeat these steps, and
			// setupReconnectTimer keeps only one timer.
			logger.debug("Lost data service connection");

			clientQueueAlert.disconnect();
			clientQueueJob.disconnect();
			clientQueueUi.disconnect();
			clientQueueRequest.disconnect();
			clientTopicControl.disconnect();

			isLeader.set(false);
			cancelAnyScheduledTasks();

			setupReconnectTimer();

			throwStatusEvent();
		}

		@Override
		public void onCommand(Object command) {
		}

	};

	/**
	 * Registered for DatasourceStatusEvent while running; null when not listening, which
	 * stopListeningToSurveyorEvents checks before removing it.
	 */
	private DataSourceStatusObserver obs;

	/**
	 * Non-null only while a reconnect loop is active; setupReconnectTimer checks it to avoid
	 * creating a second timer.
	 */
	private Timer reconnectTimer;

	/**
	 * Listener objects are recreated on every start(); the request listener instance serves both
	 * data-request-q and data-ui-q.
	 */
	private MessageListener listenerTopicControl;

	private MessageListener listenerQueueJob;

	private MessageListener listenerQueueRequest;

	private MessageListener listenerQueueAlert;

	/**
	 * This instance's election id, sent as "host" in control messages and compared ignoring case
	 * with the elected id; null when the three-argument constructor is used.
	 */
	private String id;

	/**
	 * Worker pools for queue messages; the control topic has no pool and is handled on its
	 * delivery thread.
	 */
	private ExecutorService executorQueueAlerts = null;
	private ExecutorService executorQueueJobs = null;
	private ExecutorService executorQueueRequests = null;
	private ExecutorService executorQueueUi = null;

	/**
	 * Pending finishElection run; non-null while an election is in progress.
	 */
	private ScheduledFuture<?> taskElectionCompletion;

	/**
	 * Periodic missing-heartbeat check scheduled by start().
	 */
	private ScheduledFuture<?> taskReelection;

	/**
	 * Leader-only fixed-delay heartbeat sender.
	 */
	private ScheduledFuture<?> taskLeaderHeartbeat;

	/**
	 * Time of the last leader heartbeat seen on the topic; it starts at construction time, so the
	 * missing-heartbeat check cannot trigger until 120 seconds after that.
	 */
	private Date leaderHeartbeatTimestamp = new Date();

	/**
	 * Delegates with a null id.
	 */
	public SurveyorDataService(String brokerURL, String userName, String password) {
		this(brokerURL, userName, password, null);
	}

	/**
	 * Only creates the clients and thread pools; nothing connects until start(). Each pool has one
	 * core thread, extra threads exit after 15 idle seconds, and the SynchronousQueue holds no
	 * backlog, so once every thread is busy CallerRunsPolicy runs the task on the submitting JMS
	 * delivery thread, slowing consumption of that queue instead of dropping messages. The ui pool
	 * has no practical thread limit.
	 */
	public SurveyorDataService(String brokerURL, String userName, String password, String id) {

		// QUEUES
		clientQueueAlert = new MQClient(brokerURL, userName, password);
		clientQueueJob = new MQClient(brokerURL, userName, password);
		clientQueueUi = new MQClient(brokerURL, userName, password);
		clientQueueRequest = new MQClient(brokerURL, userName, password);
		// TOPICS
		clientTopicControl = new MQClient(brokerURL, userName, password);

		this.id = id;

		// configure alert queue thread pool
		int maxThreads = 20;
		// Pool size comes from the combined properties: "50" gives 50 threads; "0" or "500" lies
		// outside 1..200 and keeps the default 20 without a warning; a missing value or "abc"
		// makes parseInt throw, logging a warning and keeping 20.
		final String ALERT_THREADS_PROP = "das.alert.threads";
		String numThreadsStr = App.getConfig().getCombinedProps().getProperty(ALERT_THREADS_PROP);
		try {
			int numThreads = Integer.parseInt(numThreadsStr);
			if (numThreads >= 1 && numThreads <= 200) {
				maxThreads = numThreads;
			}
		} catch (Exception e) {
			logger.warn("Invalid value for " + ALERT_THREADS_PROP + ": " + numThreadsStr);
		}
		executorQueueAlerts = new ThreadPoolExecutor(1, maxThreads, 15L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new NamedThreadFactory("queue-alerts-thread-"), new ThreadPoolExecutor.CallerRunsPolicy());

		// configure job queue thread pool
		int maxThreads1 = 20;
		// Same parsing rules as the alert pool, default 20.
		final String JOB_THREADS_PROP = "das.job.threads";
		String numThreadsStr1 = App.getConfig().getCombinedProps().getProperty(JOB_THREADS_PROP);
		try {
			int numThreads = Integer.parseInt(numThreadsStr1);
			if (numThreads >= 1 && numThreads <= 200) {
				maxThreads1 = numThreads;
			}
		} catch (Exception e) {
			logger.warn("Invalid value for " + JOB_THREADS_PROP + ": " + numThreadsStr1);
		}
		executorQueueJobs = new ThreadPoolExecutor(1, maxThreads1, 15L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new NamedThreadFactory("queue-jobs-thread-"), new ThreadPoolExecutor.CallerRunsPolicy());

		// configure request queue thread pool
		int maxThreads2 = 50;
		// Same parsing rules, but the request pool defaults to 50 threads.
		final String REQUEST_THREADS_PROP = "das.request.threads";
		String numThreadsStr2 = App.getConfig().getCombinedProps().getProperty(REQUEST_THREADS_PROP);
		try {
			int numThreads = Integer.parseInt(numThreadsStr2);
			if (numThreads >= 1 && numThreads <= 200) {
				maxThreads2 = numThreads;
			}
		} catch (Exception e) {
			logger.warn("Invalid value for " + REQUEST_THREADS_PROP + ": " + numThreadsStr2);
		}
		executorQueueRequests = new ThreadPoolExecutor(1, maxThreads2, 15L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new NamedThreadFactory("queue-requests-thread-"), new ThreadPoolExecutor.CallerRunsPolicy());

		// configure ui queue thread pool
		executorQueueUi = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 15L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
				new NamedThreadFactory("queue-ui-thread-"), new ThreadPoolExecutor.CallerRunsPolicy());

	}

	/**
	 * Called by the application and by every reconnect-timer retry, so it first removes any
	 * earlier event observer and cancels earlier scheduled tasks; otherwise each retry would stack
	 * another observer and another re-election task. A JMSException anywhere in the connect and
	 * subscribe sequence starts the reconnect timer instead of propagating.
	 */
	public void start() {
		stopListeningToSurveyorEvents();
		cancelAnyScheduledTasks();
		try {
			clientQueueAlert.connect(transportListener);
			clientQueueJob.connect(transportListener);
			clientQueueUi.connect(transportListener);
			clientQueueRequest.connect(transportListener);
			clientTopicControl.connect(transportListener);

			// Sets up the control topic before the listeners are built; the topic listener itself
			// is attached later with addTopicListener.
			clientTopicControl.setupTopic("data-control-t", null);

			listenerTopicControl = new MessageListener() {

				@Override
				public void onMessage(Message message) {
					// Control messages run directly on the delivery thread, so they are processed
					// one at a time in arrival order; elapsed time is computed only when trace
					// logging is on.
					long requestStartTime = System.nanoTime();
					handleTopicControlMessage(message);
					if (logger.isTraceEnabled()) {
						long serviceMilliseconds = (System.nanoTime() - requestStartTime) / 1000000;
						logger.trace("Data-service topic '" + getMessageOperationForLog(message) + "' - " + serviceMilliseconds + " ms");
					}
				}
			};

			// Alert and job listeners hand each message to their pool and return, so the delivery
			// thread is held only when the pool is saturated and CallerRunsPolicy runs the work
			// inline.
			listenerQueueAlert = new MessageListener() {

				@Override
				public void onMessage(final Message message) {

					executorQueueAlerts.submit(new Runnable() {

						@Override
						public void run() {
							try {
								runningQueueAlert.incrementAndGet();
								if (message instanceof TextMessage) {
									TextMessage txtMsg = (TextMessage) message;
									// The cast expects the body to be a JSON object; any parse or
									// cast failure drops to the catch below and is only logged.
									JSONObject jo = (JSONObject) new JSONParser().parse(txtMsg.getText());
									logger.debug("alert-exec request: " + DataServiceRequestHandler.getRequestOperationForLog(jo));

									long runNotBefore = 0l;
									long delayInSec = 0l;
									// remove() both reads the delay and strips it from the
									// request, so the copy re-sent below has no run-not-before and
									// is handled immediately when it arrives again. The value must
									// be integral so json-simple yields a Long.
									if (jo.get("requestParams") != null && ((JSONObject) jo.get("requestParams")).get(RUN_NOT_BEFORE) != null) {
										runNotBefore = (Long) ((JSONObject) jo.get("requestParams")).remove(RUN_NOT_BEFORE);
									}
									// Example: now is 1,000,000 ms and run-not-before is 1,045,500
									// ms, so the 45,500 ms difference is positive and the delay is
									// 45 seconds after integer division; a time at or before now
									// goes straight to the else branch.
									if ((runNotBefore > 0) && ((runNotBefore - (new Date()).getTime()) > 0)) {
										delayInSec = ((runNotBefore - (new Date()).getTime()) / 1000);
										Runnable runRequest = new Runnable() {
											@Override
											public void run() {
												try {
													// The re-sent message keeps the original
													// destination, correlation id and reply-to and is
													// sent with the original expiration, so the eventual
													// reply reaches the original requester.
													TextMessage msg = clientQueueAlert.createTextMessage(jo.toJSONString());
													msg.setJMSDestination(message.getJMSDestination());
													msg.setJMSCorrelationID(message.getJMSCorrelationID());
													msg.setJMSReplyTo(message.getJMSReplyTo());
													clientQueueAlert.send(msg, message.getJMSExpiration());
												} catch (JMSException e) {
													logger.error("Cannot get text of message", e);
												}

											}
										};

										// Scheduled on the application-wide scheduler rather than
										// the alert pool, so a waiting message holds no alert
										// thread and is not counted in runningQueueAlert.
										ScheduledExecutorService ses = App.getSchedulingService();
										ses.schedule(runRequest, delayInSec, TimeUnit.SECONDS);

									} else {
										// Immediate path: the raw text goes to a new
										// DataServiceRequestHandler, and a reply is sent only if
										// the sender gave a reply-to; messages without one are
										// processed without an answer.
										String resp = new DataServiceRequestHandler(App.getData()).createJSONResponse(txtMsg.getText());

										if (message.getJMSReplyTo() != null) {
											TextMessage reply = clientQueueAlert.createTextMessage(resp);
											reply.setJMSDestination(message.getJMSReplyTo());
											reply.setJMSCorrelationID(message.getJMSCorrelationID());
											clientQueueAlert.send(reply, message.getJMSExpiration());
										}

									}

								} else {
									logger.error("Unknown message type on data-alert-q: " + message.getClass().getSimpleName());
								}
							} catch (Exception e) {
								logger.error("Error handling alert message '" + getMessageOperationForLog(message) + "'", e);
							} finally {
								runningQueueAlert.decrementAndGet();
							}
						}

					});
				}
			};

			// Same flow as the alert listener, using the job pool, job client and job counter.
			listenerQueueJob = new MessageListener() {

				@Override
				public void onMessage(final Message message) {

					executorQueueJobs.submit(new Runnable() {

						@Override
						public void run() {
							try {
								runningQueueJob.incrementAndGet();
								if (message instanceof TextMessage) {
									TextMessage txtMsg = (TextMessage) message;
									JSONObject jo = (JSONObject) new JSONParser().parse(txtMsg.getText());
									logger.debug("job-exec request: " + DataServiceRequestHandler.getRequestOperationForLog(jo));
									long runNotBefore = 0l;
									long delayInSec = 0l;
									if (jo.get("requestParams") != null && ((JSONObject) jo.get("requestParams")).get(RUN_NOT_BEFORE) != null) {
										runNotBefore = (Long) ((JSONObject) jo.get("requestParams")).remove(RUN_NOT_BEFORE);
									}

									if ((runNotBefore > 0) && ((runNotBefore - (new Date()).getTime()) > 0)) {
										delayInSec = ((runNotBefore - (new Date()).getTime()) / 1000);
										Runnable runRequest = new Runnable() {
											@Override
											public void run() {
												try {
													TextMessage msg = clientQueueJob.createTextMessage(jo.toJSONString());
													msg.setJMSDestination(message.getJMSDestination());
													msg.setJMSCorrelationID(message.getJMSCorrelationID());
													msg.setJMSReplyTo(message.getJMSReplyTo());
													clientQueueJob.send(msg, message.getJMSExpiration());
												} catch (JMSException e) {
													logger.error("Cannot get text of message", e);
												}
											}
										};

										ScheduledExecutorService ses = App.getSchedulingService();
										ses.schedule(runRequest, delayInSec, TimeUnit.SECONDS);

									} else {

										String resp = new DataServiceRequestHandler(App.getData()).createJSONResponse(txtMsg.getText());
										if (message.getJMSReplyTo() != null) {
											TextMessage reply = clientQueueJob.createTextMessage(resp);
											reply.setJMSDestination(message.getJMSReplyTo());
											reply.setJMSCorrelationID(message.getJMSCorrelationID());
											clientQueueJob.send(reply, message.getJMSExpiration());
										}
									}
								} else {
									logger.error("Unknown message type on data-job-q: " + message.getClass().getSimpleName());
								}
							} catch (Exception e) {
								logger.error("Error handling job message '" + getMessageOperationForLog(message) + "'", e);
							} finally {
								runningQueueJob.decrementAndGet();
							}
						}
					});
				}
			};

			// Serves both data-request-q and data-ui-q (registered twice below); the physical
			// destination name decides which pool runs the work and which client sends the reply.
			listenerQueueRequest = new MessageListener() {

				@Override
				public void onMessage(final Message request) {
					ExecutorService exec = executorQueueRequests;
					MQClient useClient = clientQueueRequest;
					try {
						// The destination is cast to ActiveMQDestination to read its physical
						// name, and "DATA-UI-Q" matches too. If the destination cannot be read,
						// the request pool and client are used.
						if (request.getJMSDestination() != null && "data-ui-q".equalsIgnoreCase(((ActiveMQDestination) request.getJMSDestination()).getPhysicalName())) {
							exec = executorQueueUi;
							useClient = clientQueueUi;
						}
					} catch (JMSException e1) {
						logger.error("Cannot determine destination", e1);
					}
					// Copied into a final local so the anonymous Runnable can capture the chosen
					// client.
					final MQClient mqClient = useClient;
					exec.submit(new Runnable() {
						@Override
						public void run() {
							// Non-text messages are logged and dropped without touching any
							// counter.
							if (request instanceof TextMessage) {
								TextMessage txtMsg = (TextMessage) request;
								// Starts true so the finally block decrements the ui counter
								// unless the else branch switches it; the destination check is
								// repeated here to pick the counter.
								boolean isQueueUi = true;
								try {
									if (request.getJMSDestination() != null && "data-ui-q".equalsIgnoreCase(((ActiveMQDestination) request.getJMSDestination()).getPhysicalName())) {
										runningQueueUi.incrementAndGet();
									} else {
										isQueueUi = false;
										runningQueueRequest.incrementAndGet();
									}
									DataServiceRequestHandler handler = new DataServiceRequestHandler(App.getData());
									long requestStartTime = System.nanoTime();
									String operationForLog = getMessageOperationForLog(txtMsg);
									logger.debug("Data-service handling request: " + operationForLog);
									String resp = handler.createJSONResponse(txtMsg.getText());
									logger.debug("Data-service response created for: " + operationForLog);
									// The response carries the request's correlation id and goes
									// to the request's reply-to, so the caller can match it to its
									// request.
									Message response = mqClient.createTextMessage(resp);
									response.setJMSCorrelationID(request.getJMSCorrelationID());
									response.setJMSDestination(request.getJMSReplyTo());
									mqClient.send(response, request.getJMSExpiration());
									if (logger.isTraceEnabled()) {
										long serviceMilliseconds = (System.nanoTime() - requestStartTime) / 1000000;
										logger.trace("Data-service request '" + operationForLog + "' - " + serviceMilliseconds + " ms");
									}
								} catch (Exception e) {
									logger.error("Error handling request", e);
								} finally {
									if (isQueueUi) {
										runningQueueUi.decrementAndGet();
									} else {
										runningQueueRequest.decrementAndGet();
									}
								}
							} else {
								logger.error("Ignoring queue request message of type: " + request.getClass().getSimpleName());
							}
						}

					});
				}
			};

			// Listeners are attached only after all are built, and the ui client reuses
			// listenerQueueRequest; once subscribed, an election-start is broadcast so the
			// instances on the topic register again and a leader is chosen.
			clientTopicControl.addTopicListener("data-control-t", listenerTopicControl);
			clientQueueAlert.addQueueListener("data-alert-q", null, listenerQueueAlert);
			clientQueueJob.addQueueListener("data-job-q", null, listenerQueueJob);
			clientQueueRequest.addQueueListener("data-request-q", null, listenerQueueRequest);
			clientQueueUi.addQueueListener("data-ui-q", null, listenerQueueRequest);

			// call for election
			sendTopicControlTextMessage(TOPIC_ELECTION_START);

			// listen for DAS events
			startListeningForSurveyorEvents();
			// call a re-election when the leader heartbeat goes missing
			Runnable checkForMissingHeartbeatCmd = new Runnable() {

				// Runs every 120 seconds, first at 120 seconds after start(). Example: last
				// heartbeat at t=0 and check at t=121 gives durationSecs 121 > 120, so an
				// election-start is broadcast; at exactly 120 nothing happens.
				@Override
				public void run() {
					long durationSecs = ((new Date().getTime()) - leaderHeartbeatTimestamp.getTime()) / 1000;
					if (durationSecs > 2 * HEARTBEAT_PERIOD_SECS) {
						logger.warn("No leader heartbeat for " + durationSecs + " secs. Re-election in progress");
						sendTopicControlTextMessage(TOPIC_ELECTION_START);
					}
				}
			};


			ScheduledExecutorService scheduler = App.getSchedulingService();
			// Handle kept so cancelAnyReelectionTask can stop it on stop, restart or transport
			// failure.
			taskReelection = (scheduler.scheduleAtFixedRate(checkForMissingHeartbeatCmd, 2 * HEARTBEAT_PERIOD_SECS, 2* HEARTBEAT_PERIOD_SECS, TimeUnit.SECONDS));

			// Thrown asynchronously so status listeners see the new connection state.
			throwStatusEvent();

			// Names listed as disabled in configuration lose their listener after connecting and
			// are recorded with their type in disabledClients, which getClientNamesTable reports
			// as not enabled; repeated starts overwrite the same keys.
			Collection<String> disabledClients = App.getConfig().getDisabledDataServiceClientsList();
			for (MQClient client : getClients()) {
				for (String queueName : client.getQueueNames()) {
					if (disabledClients.contains(queueName)) {
						logger.debug("Removing queue listener " + queueName);
						client.removeQueueListener(queueName);
						this.disabledClients.put(queueName, MQClient.JmsType.Queue.name());
					}
				}

				for (String topicName : client.getTopicNames()) {
					if (disabledClients.contains(topicName)) {
						logger.debug("Removing topic listener " + topicName);
						client.removeTopicListener(topicName);
						this.disabledClients.put(topicName, MQClient.JmsType.Topic.name());
					}
				}
			}

		} catch (JMSException jmse) {
			// A JMS failure while connecting or subscribing leaves the rest of start() undone and
			// hands recovery to the reconnect timer.
			logger.warn("JMS Exception. " + jmse);
			setupReconnectTimer();
		}

	}

	/**
	 * Used only for log text and never throws: null gives "<unknown>", a non-text message gives
	 * its class simple name, and unparsable text or JSON that is not an object gives "<invalid>".
	 */
	static String getMessageOperationForLog(Message message) {
		if (!(message instanceof TextMessage)) {
			return message == null ? "<unknown>" : message.getClass().getSimpleName();
		}
		try {
			Object parsed = new JSONParser().parse(((TextMessage) message).getText());
			if (!(parsed instanceof JSONObject)) {
				return "<invalid>";
			}
			return DataServiceRequestHandler.getRequestOperationForLog((JSONObject) parsed);
		} catch (Exception e) {
			return "<invalid>";
		}
	}

	/**
	 * Stops delivery on each client's connection without closing it, so no new messages reach the
	 * listeners while in-flight ones finish; a failure on one client is logged and the others are
	 * still stopped.
	 */
	private void stopMessageListeners() {
		for (MQClient client : getClients()) {
			if (null != client) {
				try {
					if (null != client.getConnection()) {
						client.getConnection().stop();
					}
				} catch (JMSException e) {
					logger.error("Unable to stop client " + e);
				}
			}
		}
	}

	/**
	 * Polls getRunningTotal once a second and returns as soon as it is 0, or after 300 attempts,
	 * about 299 seconds of sleeping, with work still running. Messages parked on the scheduler by
	 * run-not-before are not counted.
	 */
	private void waitForMessageListenersToStop() {
		stopMessageListeners();

		boolean isRunning = true;
		int attempts = 1;
		while (isRunning) {
			int runningTotal = getRunningTotal();
			if (runningTotal == 0) {
				logger.debug("All message listeners are stopped");
				isRunning = false;
			} else if (attempts < 300) {
				logger.debug("Unable to stop message listeners on " + attempts + " attempt.  Because " + runningTotal + " jobs are running.");
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					logger.error(e);
				}
				attempts++;
			} else {
				logger.debug("Unable to stop message listeners after " + attempts + " attempts.");
				isRunning = false;
			}
		}
	}

	/**
	 * Order matters: delivery is stopped and in-flight work drained first, then an election-start
	 * tells the other instances to elect again, and only then are connections closed, tasks
	 * cancelled and pools shut down. Each pool gets up to 60 seconds before shutdownNow interrupts
	 * it.
	 */
	public void stop() {
		logger.debug(id + ": Starting shutdown");

		waitForMessageListenersToStop();

		// call for a new election if connected, so the remaining instances drop this one
		if (null != clientTopicControl && clientTopicControl.isConnected()) {
			try {
				// Sent while the connection is stopped for delivery but can still send, so this
				// instance does not take part in the election it triggers.
				sendTopicControlTextMessage(TOPIC_ELECTION_START);
			} catch (Exception e) {
				// Nothing to do here, we're disconnecting and killing off our connections
				logger.error("Error trying to unregister", e);
			}
		}

		if (null != clientQueueAlert) {
			clientQueueAlert.disconnect();
		}
		if (null != clientQueueRequest) {
			clientQueueRequest.disconnect();
		}
		if (null != clientQueueUi) {
			clientQueueUi.disconnect();
		}
		if (null != clientQueueJob) {
			clientQueueJob.disconnect();
		}

		if (null != clientTopicControl) {
			clientTopicControl.disconnect();
		}

		// Cancels the election completion, leader heartbeat and re-election check.
		cancelAnyScheduledTasks();

		throwStatusEvent();

		// shutdown() lets queued and running work finish; the wait is capped at 60 seconds, and an
		// interrupted wait leaves shutdown false, so shutdownNow is called as after a timeout.
		if (null != executorQueueAlerts) {
			executorQueueAlerts.shutdown();
			boolean shutdown = false;
			try {
				shutdown = executorQueueAlerts.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.warn("Interrupted while shutting down alert queue thread pool");
			}
			if (!shutdown) {
				executorQueueAlerts.shutdownNow();
			}
		}

		if (null != executorQueueJobs) {
			executorQueueJobs.shutdown();
			boolean shutdown = false;
			try {
				shutdown = executorQueueJobs.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.warn("Interrupted while shutting down job queue thread pool");
			}
			if (!shutdown) {
				executorQueueJobs.shutdownNow();
			}
		}

		if (null != executorQueueRequests) {
			executorQueueRequests.shutdown();
			boolean shutdown = false;
			try {
				shutdown = executorQueueRequests.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.warn("Interrupted while shutting down request queue thread pool");
			}
			if (!shutdown) {
				executorQueueRequests.shutdownNow();
			}
		}

		if (null != executorQueueUi) {
			executorQueueUi.shutdown();
			boolean shutdown = false;
			try {
				shutdown = executorQueueUi.awaitTermination(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				logger.warn("Interrupted while shutting down ui queue thread pool");
			}
			if (!shutdown) {
				executorQueueUi.shutdownNow();
			}
		}

		// kill listener
		stopListeningToSurveyorEvents();

		// Cancelled here so a pending retry cannot call start() again after shutdown.
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}

		// With these cleared, isConnected() reports false afterwards, since it treats a null
		// client as disconnected.
		clientQueueJob = null;
		clientQueueUi = null;
		clientQueueRequest = null;
		clientTopicControl = null;

		logger.debug(id + ": Shutdown complete");
	}

	/**
	 * Synchronized so failures reported by several clients create at most one timer. The timer
	 * thread is a daemon. Every 30 seconds, starting 30 seconds from now, it either finds all
	 * clients connected and cancels itself, or calls start() again; a start() that fails with
	 * JMSException comes back here and keeps the existing timer.
	 */
	private synchronized void setupReconnectTimer() {

		if (null != reconnectTimer) {
			logger.debug("A reconnect timer is already active.");
		} else {
			logger.debug("Starting reconnect timer.");
			reconnectTimer = new Timer(true);
			reconnectTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					try {
						// Any other exception from start() is caught and logged so the timer keeps
						// retrying.
						if (isConnected()) {
							logger.debug("Reconnect Timer: The dataservice is connected.  Stopping reconnect timer.");
							if (reconnectTimer != null) {
								reconnectTimer.cancel();
							}
							reconnectTimer = null;
						} else {
							logger.debug("Reconnect Timer: Attempting to start the dataservice.");
							start();
						}
					} catch (Exception e) {
						logger.error("Reconnect Timer Error: Unable to start the dataservice", e);
					}
				}
			}, 30000, 30000);
		}
	}

	/**
	 * Broadcast on data-control-t with no parameters and no reply expected.
	 */
	private void sendTopicControlTextMessage(String msgTopic) {
		sendTopicControlTextMessage(msgTopic, null);
	}
	/**
	 * Builds {"request": msgTopic, "requestParams": params, "host": id}, leaving out requestParams
	 * when null; a JMS failure is logged and not rethrown, so callers cannot tell whether the
	 * message went out.
	 */
	public void sendTopicControlTextMessage(String msgTopic, JSONObject params) {

		// create the JSONOBject
		JSONObject eventJS = new JSONObject();
		eventJS.put("request", msgTopic);
		if (params != null) {
			eventJS.put("requestParams", params);
		}
		eventJS.put(SENT_FROM, id);
		String msg = eventJS.toJSONString();

		// send the message
		try {
			TextMessage message = clientTopicControl.createTextMessage(msg);
			clientTopicControl.sendTopic("data-control-t", message);
		} catch (JMSException e) {
			logger.error("Could not send control event", e);
		}
	}

	/**
	 * Puts the JSON envelope in the string property "bytes-message-request" and the raw bytes in
	 * the body; the BytesMessage branch of handleTopicControlMessage reads them back in that same
	 * split.
	 */
	public void sendTopicControlBytesMessage(String msgTopic, JSONObject params, byte[] value) {

		// create the JSONOBject
		JSONObject eventJS = new JSONObject();
		eventJS.put("request", msgTopic);
		if (params != null) {
			eventJS.put("requestParams", params);
		}
		eventJS.put(SENT_FROM, id);
		String msg = eventJS.toJSONString();

		// send the message
		try {
			BytesMessage message = clientTopicControl.createBytesMessage();
			message.setStringProperty("bytes-message-request", msg);
			message.writeBytes(value);
			clientTopicControl.sendTopic("data-control-t", message);
		} catch (JMSException e) {
			logger.error("Could not send control event", e);
		}
	}

	/**
	 * Registers a DataSourceStatusObserver named after the local host name, or "unknown" when the
	 * name cannot be resolved.
	 */
	private void startListeningForSurveyorEvents() {

		String dasName = "unknown";
		try {
			dasName = java.net.InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.warn("Unable to determine local host name. Using '" + dasName + "' as DAS name.");
		}

		obs = new DataSourceStatusObserver(dasName);
		Events.addEventListener(DatasourceStatusEvent.class, obs);
	}

	/**
	 * Does nothing when obs is null. On a DAS instance it also calls removeDasDataSourceStatus on
	 * the observer before dropping it.
	 */
	private void stopListeningToSurveyorEvents() {
		if (null != obs) {
			Events.removeEventListener(obs);
			if (App.isDas()) {
				obs.removeDasDataSourceStatus();
			}
			obs = null;
		}
	}

	/**
	 * True only when all five clients exist and report connected; one disconnected or null client
	 * makes the whole service disconnected, which keeps the reconnect timer retrying.
	 */
	public boolean isConnected() {
		boolean isConnected = true;
		for (MQClient client : getClients()) {
			if (null == client || !client.isConnected()) {
				isConnected = false;
			}
		}
		return isConnected;
	}

	/**
	 * Runs on the control topic's delivery thread. Text messages are JSON whose "request" name
	 * selects a branch; election, get-status and appdb-ds-update names match ignoring case, the
	 * rest use equals. Bytes messages carry their JSON in a property. Any exception, such as a
	 * ClassCastException from an unexpected field type or a NullPointerException from missing
	 * requestParams, is logged once at the bottom, and the counter is still decremented.
	 */
	private void handleTopicControlMessage(Message message) {

		try {
			runningTopicControl.incrementAndGet();

			if (message instanceof TextMessage) {
				TextMessage txtMsg = (TextMessage) message;
				JSONObject jo = (JSONObject) new JSONParser().parse(txtMsg.getText());
				String topic = (String) jo.get("request");
				logger.debug("data-control-t: Received: " + DataServiceRequestHandler.getRequestOperationForLog(jo));
				// Every instance clears its registrations, stops any leader heartbeat, announces
				// itself and arms the 20-second completion task; a second election-start within
				// those 20 seconds clears the set again and restarts the 20 seconds.
				if (TOPIC_ELECTION_START.equalsIgnoreCase(topic)) { // start election
					dasInstances.clear();
					cancelAnyLeaderHeartbeatTask();
					sendTopicControlTextMessage(TOPIC_ELECTION_REGISTER);
					setupElectionCompletionTask();
					throwStatusEvent();
				} else if (TOPIC_ELECTION_REGISTER.equalsIgnoreCase(topic)) { // register during election
					// Sender id comes from "host", or from "id" when "host" is absent; a repeated
					// registration within one election is logged and not added twice.
					String sourceDas = (String) jo.get(SENT_FROM);
					if (sourceDas == null) {
						sourceDas = (String) jo.get("id");
					}
					if (sourceDas != null) {
						if (dasInstances.contains(sourceDas)) { // duplicate
							logger.error(sourceDas + " is already registered!");
						} else {
							dasInstances.add(sourceDas);
						}
					} else {
						logger.error("Ignoring unrecognized data-control-t operation: " + DataServiceRequestHandler.getRequestOperationForLog(jo));
					}
				} else if (TOPIC_UNREGISTER.equalsIgnoreCase(topic)) {

					String sourceDas = (String) jo.get(SENT_FROM);
					if (sourceDas != null) {
						dasInstances.remove(sourceDas);
						throwStatusEvent();
					} else {
						logger.error("Ignoring data-control-t message without an instance ID; operation: " + DataServiceRequestHandler.getRequestOperationForLog(jo));
					}
				} else if (TOPIC_LEADER_HEARTBEAT.equalsIgnoreCase(topic)) {
					// Any heartbeat on the topic counts, whoever sent it; the re-election check
					// compares against this time.
					leaderHeartbeatTimestamp = new Date();
				} else if (ADMIN_GET_STATUS_REQUEST.equalsIgnoreCase(topic)) {
					JSONObject jsonReply = new JSONObject();
					// With no errors the reply is {status: OK, result: status}; otherwise it is
					// {status: PROCESSING_ERROR, result: [errors]} and "host" gets the suffix
					// "(error)", so "das1" becomes "das1(error)". A reply is sent only when the
					// request has a reply-to.
					GetStatusDelegate getStatusDelegate = new GetStatusDelegate(new AppProxyImpl());
					JSONObject status = getStatusDelegate.getResponse();
					String sentFromValue = id;
					List<String> errorMessages = getStatusDelegate.getErrorMessages();
					if (errorMessages.isEmpty()) {
						jsonReply.put("status", "OK");
						jsonReply.put("result", status);
					} else {
						sentFromValue = sentFromValue + "(error)";
						StringBuilder errorMessage = new StringBuilder();
						errorMessage.append("Errors occured while processing the ");
						errorMessage.append(ADMIN_GET_STATUS_REQUEST);
						errorMessage.append(" call:\n ");
						JSONArray jsonErrors = new JSONArray();
						for (String error : errorMessages) {
							jsonErrors.add(error);
							errorMessage.append(error).append("\n");
						}
						jsonReply.put("status", "PROCESSING_ERROR");
						jsonReply.put("result", jsonErrors);
						logger.error(errorMessage.toString());
					}

					jsonReply.put("host", sentFromValue);

					try {
						if (message.getJMSReplyTo() != null) {
							TextMessage reply = clientTopicControl.createTextMessage(jsonReply.toJSONString());
							reply.setJMSDestination(message.getJMSReplyTo());
							reply.setJMSCorrelationID(message.getJMSCorrelationID());
							clientTopicControl.send(reply, message.getJMSExpiration());
						}

					} catch (JMSException e) {
						logger.error("Error processing the 'get-status message.\n    " + e.getMessage(), e);
					}

				} else if ("appdb-ds-update".equalsIgnoreCase(topic)) {
					// Forwarded to the app database datasource only when one exists; otherwise
					// ignored without a log entry.
					AppDatabaseDatasource appDatasource = App.getAppDatabaseDatasource();
					if (appDatasource != null) {
						JSONObject parms = (JSONObject) jo.get("requestParams");
						appDatasource.processUpdateRequest(parms);
					}
				} else if (ADMIN_CHANGE.equals(topic)) {

					JSONObject parms = (JSONObject) jo.get("requestParams");
					// false marks the request as coming from the topic. A reply is sent only when
					// the handler returned a body, which happens for the two daily-run types.
					String response = handleAdminChangeRequest(message, parms, false);

					if (response != null) {
						try {
							if (message.getJMSReplyTo() != null) {
								TextMessage reply = clientTopicControl.createTextMessage(response);
								reply.setJMSDestination(message.getJMSReplyTo());
								reply.setJMSCorrelationID(message.getJMSCorrelationID());
								clientTopicControl.send(reply, message.getJMSExpiration());
							}

						} catch (JMSException e) {
							logger.error("Unable to start the '" + ADMIN_CHANGE + "." + ADMIN_CHANGE_START_DAILY_NOW + "' run.\n    " + e.getMessage());
						}
					}

				} else if (EXECUTE_SCRIPT.equals(topic)) {
					// Hands the already parsed JSON object to DataServiceRequestHandler; with no
					// reply-to the result is computed but only an error is logged.
					DataServiceRequestHandler handler = new DataServiceRequestHandler(App.getData());
					JSONObject jsonResponse = handler.createJSONResponse(jo);

					try {
						if (message.getJMSReplyTo() != null) {
							TextMessage reply = clientTopicControl.createTextMessage(jsonResponse.toJSONString());
							reply.setJMSDestination(message.getJMSReplyTo());
							reply.setJMSCorrelationID(message.getJMSCorrelationID());
							clientTopicControl.send(reply, message.getJMSExpiration());
						} else {
							logger.error("Error processing the '" + EXECUTE_SCRIPT + " message.  The destination to which to send a response is null.");
						}
					} catch (JMSException e) {
						logger.error("Error processing the '" + EXECUTE_SCRIPT + " message.\n    " + e.getMessage(), e);
					}
				} else if (SERVICE_ACTION_SCHEDULED.equals(topic)) {
					// get the source DAS
					String fromInstance = (String) jo.get("host");
					// Sender name, used only for logging in this branch.
					if (fromInstance == null) {
						fromInstance = (String) jo.get("id");
					}
					logger.debug("Received: " + SERVICE_ACTION_SCHEDULED + " From " + fromInstance);

					// read the request parameters
					JSONObject parms = (JSONObject) jo.get("requestParams");
					// These casts need requestParams present with these types; "service-time" must
					// be integral so json-simple yields a Long.
					String sourceServiceName = (String) parms.get("service-name");
					Long sourceServiceTime = (Long) parms.get("service-time");
					String sourceServiceType = (String) parms.get("service-type");
					String sourceServiceRequestingAction = (String) parms.get("service-requesting-action");
					String thisServiceName = App.getHostName();

					// Every instance receives the broadcast, but only the one whose host name
					// equals service-requesting-action records a Secondary status entry via
					// ServiceHandler.insertStatus, stamped with the current UTC time.
					if (thisServiceName.equals(sourceServiceRequestingAction)) {
						logger.debug(SERVICE_ACTION_SCHEDULED + ": Inserting status records");

						DateTime dateTime = new DateTime(DateTimeZone.UTC);
						long time = dateTime.toDate().getTime();

						ServiceHandler.insertStatus(time, thisServiceName, ServiceHandlerNode.Node.Secondary.name(),
								sourceServiceTime, sourceServiceName, sourceServiceType,
								false, time);
					} else {
						logger.debug(SERVICE_ACTION_SCHEDULED + ": Ignoring message since this instance isn't " + sourceServiceRequestingAction);
					}
				} else if (SERVICE_BACKUP_COMPLETE.equals(topic)) {
					// get the source DAS
					String fromInstance = (String) jo.get("host");
					if (fromInstance == null) {
						fromInstance = (String) jo.get("id");
					}
					logger.debug("Received: " + SERVICE_BACKUP_COMPLETE + " From " + fromInstance);

					// read the request parameters
					JSONObject parms = (JSONObject) jo.get("requestParams");
					String sourceServiceName = (String) parms.get("service-name");
					Long sourceServiceTime = (Long) parms.get("service-time");
					String sourceServiceType = (String) parms.get("service-type");
					String sourceServiceRequestingAction = (String) parms.get("service-requesting-action");
					String thisServiceName = App.getHostName();

					// Only the requesting instance restores from the remote backup; others log and
					// ignore.
					if (thisServiceName.equals(sourceServiceRequestingAction)) {
						logger.debug(SERVICE_BACKUP_COMPLETE + ": Restoring from remote backup");

						ServiceHandler.restoreRemoteBackup(thisServiceName, sourceServiceTime, sourceServiceName, sourceServiceType);
					} else {
						logger.debug(SERVICE_BACKUP_COMPLETE + ": Ignoring message since this instance isn't " + sourceServiceRequestingAction);
					}
				} else if (SERVICE_REQUEST_BACKUP_FILE.equals(topic)) {
					// Primary side of the exchange: a secondary asks, and a non-secondary instance
					// builds backup files, records them, and broadcasts the bytes back as
					// service-restore-backup-file addressed through service-requesting-action to
					// the asking instance.
					if (!App.getConfig().isMessagingSecondary()) {
						// get the source DAS
						String fromInstance = (String) jo.get("host");
						if (fromInstance == null) {
							fromInstance = (String) jo.get("id");
						}
						logger.debug("Received: " + SERVICE_REQUEST_BACKUP_FILE + " From " + fromInstance);

						// read the request parameters
						JSONObject parms = (JSONObject) jo.get("requestParams");

						logger.debug(SERVICE_REQUEST_BACKUP_FILE + ": Updating status records");
						ServiceHandler.updateSystemCreatedDatasources();

						// this should only be executed by primary instances
						// get the backup
						File file = null;
						try {
							logger.debug(SERVICE_REQUEST_BACKUP_FILE + ": Creating backup files");
							file = ServiceHandler.getBackup().createBackupFiles();

							DateTime dateTime = new DateTime(DateTimeZone.UTC);
							long time = dateTime.toDate().getTime();
							String serviceName = App.getHostName();

							ServiceHandler.insertBackup(file, time, "Backup");
							ServiceHandler.insertStatus(time, serviceName, ServiceHandlerNode.Node.Primary.name(),
									time, serviceName, "Backup", true, time);

							// requestParams is reused and overwritten: service-name and
							// service-time now describe this backup, and service-requesting-action
							// becomes the original sender so only it restores. Example: das2 asks,
							// das1 replies with service-name das1 and service-requesting-action
							// das2.
							parms.put("service-name", serviceName);
							parms.put("service-time", time);
							parms.put("service-requesting-action", fromInstance);

							logger.debug(SERVICE_REQUEST_BACKUP_FILE + ": Sending message: " + SERVICE_RESTORE_BACKUP_FILE);

							sendTopicControlBytesMessage(SERVICE_RESTORE_BACKUP_FILE, parms, FileUtils.readFileAsBytes(file));
						} catch (Exception e) {
							logger.error("Error " + SERVICE_REQUEST_BACKUP_FILE, e);
						} finally {
							// The local backup file is deleted after sending, and also when
							// creating or sending failed.
							ServiceHandler.deleteFile(file);
						}
					} else {
						logger.debug("Only a primary instance can " + SERVICE_REQUEST_BACKUP_FILE);
					}
				} else if (SERVICE_RESTORE_COMPLETE.equals(topic)) {
					// Only non-secondary instances act; they log which package, identified by its
					// service-time, the sender restored and pass it to
					// ServiceHandler.restoreEndInstance.
					if (!App.getConfig().isMessagingSecondary()) {
						// get the source DAS
						String fromInstance = (String) jo.get("host");
						if (fromInstance == null) {
							fromInstance = (String) jo.get("id");
						}
						logger.debug("Received: " + SERVICE_RESTORE_COMPLETE + " From " + fromInstance);

						// read the request parameters
						JSONObject parms = (JSONObject) jo.get("requestParams");
						Long sourceServiceTime = (Long) parms.get("service-time");

						// Epoch milliseconds from service-time become a UTC DateTime.
						DateTime sourceDateTime = new DateTime(sourceServiceTime, DateTimeZone.UTC);

						logger.debug(SERVICE_RESTORE_COMPLETE + " instance " + fromInstance + " restored the " + sourceDateTime + " package.");

						ServiceHandler.restoreEndInstance(fromInstance, sourceDateTime);

					}
				} else if (SERVICE_HEARTBEAT.equals(topic)) {
					// get the source DAS
					String fromInstance = (String) jo.get("host");
					if (fromInstance == null) {
						fromInstance = (String) jo.get("id");
					}
					logger.debug("Received: " + SERVICE_HEARTBEAT + " From " + fromInstance);

					// read the request parameters
					JSONObject parms = (JSONObject) jo.get("requestParams");
					// service-primary must be present as a Boolean; the sender is registered as
					// Primary or Secondary accordingly, and its client list in result becomes a
					// table for the heartbeat record.
					if ((Boolean) parms.get("service-primary")) {
						ServiceHandler.addServiceHandlerInstance(fromInstance, ServiceHandlerNode.Node.Primary);
					} else {
						ServiceHandler.addServiceHandlerInstance(fromInstance, ServiceHandlerNode.Node.Secondary);
					}
					JSONObject result = (JSONObject) parms.get("result");
					TableData clients = JSONUtils.toTable(result, App.getData());

					ServiceHandler.serviceHandlerHeartBeat(fromInstance, clients);
					ServiceHandler.debugInstances();
				} else if (GET_SERVICE_STATUS.equals(topic)) {
					// get the source DAS
					String fromInstance = (String) jo.get("host");
					if (fromInstance == null) {
						fromInstance = (String) jo.get("id");
					}
					logger.debug("Received: " + GET_SERVICE_STATUS + " From " + fromInstance);

					try {
						// get-service-status, get-service-clients and set-service-restore share
						// one pattern: the JSON goes to DataServiceRequestHandler and the answer
						// goes to the reply-to, or an error is logged when there is none.
						DataServiceRequestHandler handler = new DataServiceRequestHandler(App.getData());
						JSONObject jsonResponse = handler.createJSONResponse(jo);

						if (message.getJMSReplyTo() != null) {
							TextMessage reply = clientTopicControl.createTextMessage(jsonResponse.toJSONString());
							reply.setJMSDestination(message.getJMSReplyTo());
							reply.setJMSCorrelationID(message.getJMSCorrelationID());
							clientTopicControl.send(reply, message.getJMSExpiration());
						} else {
							logger.error("Error processing the '" + GET_SERVICE_STATUS + " message.  The destination to which to send a response is null.");
						}
					} catch (JMSException e) {
						logger.error("Error processing the '" + GET_SERVICE_STATUS + " message.\n    " + e.getMessage(), e);
					}
				} else if (GET_SERVICE_CLIENTS.equals(topic)) {
					// get the source DAS
					String fromInstance = (String) jo.get("host");
					if (fromInstance == null) {
						fromInstance = (String) jo.get("id");
					}
					logger.debug("Received: " + GET_SERVICE_CLIENTS + " From " + fromInstance);

					try {
						DataServiceRequestHandler handler = new DataServiceRequestHandler(App.getData());
						JSONObject jsonResponse = handler.createJSONResponse(jo);

						if (message.getJMSReplyTo() != null) {
							TextMessage reply = clientTopicControl.createTextMessage(jsonResponse.toJSONString());
							reply.setJMSDestination(message.getJMSReplyTo());
							reply.setJMSCorrelationID(message.getJMSCorrelationID());
							clientTopicControl.send(reply, message.getJMSExpiration());
						} else {
							logger.error("Error processing the '" + GET_SERVICE_CLIENTS + " message.  The destination to which to send a response is null.");
						}
					} catch (JMSException e) {
						logger.error("Error processing the '" + GET_SERVICE_CLIENTS + " message.\n    " + e.getMessage(), e);
					}
				} else if (SET_SERVICE_RESTORE.equals(topic)) {
					// get the source DAS
					String fromInstance = (String) jo.get("host");
					if (fromInstance == null) {
						fromInstance = (String) jo.get("id");
					}
					logger.debug("Received: " + SET_SERVICE_RESTORE + " From " + fromInstance);

					try {
						DataServiceRequestHandler handler = new DataServiceRequestHandler(App.getData());
						JSONObject jsonResponse = handler.createJSONResponse(jo);

						if (message.getJMSReplyTo() != null) {
							TextMessage reply = clientTopicControl.createTextMessage(jsonResponse.toJSONString());
							reply.setJMSDestination(message.getJMSReplyTo());
							reply.setJMSCorrelationID(message.getJMSCorrelationID());
							clientTopicControl.send(reply, message.getJMSExpiration());
						} else {
							logger.error("Error processing the '" + SET_SERVICE_RESTORE + " message.  The destination to which to send a response is null.");
						}
					} catch (JMSException e) {
						logger.error("Error processing the '" + SET_SERVICE_RESTORE + " message.\n    " + e.getMessage(), e);
					}
				} else {
					// Unknown request names are logged and not answered.
					logger.error("Unknown TextMessage on data-control-t: " + DataServiceRequestHandler.getRequestOperationForLog(jo));
				}
			} else if (message instanceof BytesMessage) {
				BytesMessage bytesMsg = (BytesMessage) message;

				// The JSON envelope is read from the property written by
				// sendTopicControlBytesMessage; the body holds the backup bytes.
				String bytesMessageRequest = bytesMsg.getStringProperty("bytes-message-request");

				// create the JSONOBject
				JSONObject jo = (JSONObject) new JSONParser().parse(bytesMessageRequest);

				String topic = (String) jo.get("request");
				logger.debug("data-control-t: Received: " + DataServiceRequestHandler.getRequestOperationForLog(jo));
				if (SERVICE_RESTORE_BACKUP_FILE.equals(topic)) {
					// get the source DAS
					String fromInstance = (String) jo.get("host");
					if (fromInstance == null) {
						fromInstance = (String) jo.get("id");
					}
					logger.debug("Received: " + SERVICE_RESTORE_BACKUP_FILE + " From " + fromInstance);

					// read the request parameters
					JSONObject parms = (JSONObject) jo.get("requestParams");
					String thisInstance = App.getHostName();
					String sourceServiceRequestingAction = (String) parms.get("service-requesting-action");

					// Only the instance named in service-requesting-action restores; all others
					// log and ignore.
					if (sourceServiceRequestingAction.equals(thisInstance)) {
						logger.debug("Received: " + SERVICE_RESTORE_BACKUP_FILE);
						// Any system status other than READY is treated as a restore already
						// running, so the backup is dropped rather than queued.
						if (App.getSystemStatus().getStatus() == SystemStatus.Status.READY) {
							String sourceServiceName = (String) parms.get("service-name");
							Long sourceServiceTime = (Long) parms.get("service-time");

							// get the backup
							File file = null;
							try {
								// The whole body is read into one array, with its length cast to
								// int, so the payload must fit in a single array.
								int dataSize = (int) bytesMsg.getBodyLength();
								byte buffer[] = new byte[dataSize];
								bytesMsg.readBytes(buffer, dataSize);

								// The bytes are written into the local backup directory under the
								// backup's file name, then restoreThenInsert restores them and
								// records a Secondary status with the sender's name and
								// service-time.
								File backupDirectory = ServiceHandler.getBackup().getBackupDirectory();
								file = new File(backupDirectory, ServiceHandler.getBackup().getBackupFileName());
								FileUtils.writeFile(buffer, file);

								logger.debug(SERVICE_RESTORE_BACKUP_FILE + ": Restoring from remote backup");

								// this restore is executed by the secondary instance
								long time = new Date().getTime();
								ServiceHandler.restoreThenInsert(file, true, true, time, thisInstance,
										ServiceHandlerNode.Node.Secondary.name(), sourceServiceTime, sourceServiceName,
										"Backup", true, time);
							} catch (Exception e) {
								logger.error("Error " + SERVICE_RESTORE_BACKUP_FILE, e);
							}
						} else {
							logger.debug(SERVICE_RESTORE_BACKUP_FILE + ": A restore is already in progress.");
						}
					} else {
						logger.debug(SERVICE_RESTORE_BACKUP_FILE + ": Ignoring message since this instance isn't " + sourceServiceRequestingAction);
					}
				} else {
					logger.error("Unknown BytesMessage on data-control-t: " + DataServiceRequestHandler.getRequestOperationForLog(jo));
				}
			} else {
				// Neither text nor bytes: logged and dropped.
				logger.error("Unknown message type: data-control-t: " + message.getClass());
			}
		} catch (Exception e) {
			logger.error("Error processing topic message", e);
		} finally {
			// Decremented in finally so a failed message never leaves the count high enough to
			// stall stop().
			runningTopicControl.decrementAndGet();
		}
	}

	/**
	 * Returns {"host": local host name, "status": "ok"}, with "no host name available" as host
	 * when the name cannot be resolved.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject createJSONResponseOk() {
		JSONObject jo = new JSONObject();
		try {
			jo.put(SENT_FROM, java.net.InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			jo.put(SENT_FROM, "no host name available");
		}
		jo.put("status", "ok");
		return jo;
	}

	/**
	 * Returns a JSON reply string only for start-daily-now and schedule-daily-now; every other
	 * type, known or not, returns null so callers send nothing.
	 */
	@SuppressWarnings("unchecked")
	public String handleAdminChangeRequest(Message message, JSONObject params, boolean requestFromQueue) {
		String response = null;
		// params must be non-null; a missing type is logged and ignored.
		String requestType = (String) params.get("type");

		if (requestType == null) {
			logger.error("Ignoring the '" + ADMIN_CHANGE + "' request, the type was not specified");
		} else if (ADMIN_CHANGE_START_DAILY_NOW.equals(requestType) || ADMIN_CHANGE_SCHEDULE_DAILY_NOW.equals(requestType)) {
			// schedule-daily-now runs the daily script with run_type "schedule" and
			// start-daily-now with "user"; the request is built as a JSON string and processed
			// synchronously, so the reply holds the script result.
			String type = ADMIN_CHANGE_SCHEDULE_DAILY_NOW.equals(requestType) ? "schedule" : "user";
			String executeScriptRequest = "{ \"request\" : \"execute-script\", \"requestParams\" : {\"category\" : \"DAS Daily Run\", \"view\" : \"1. Start Daily Run\", \"inputs\" : { \"run_type\" : \"" + type + "\" } } }";
			DataServiceRequestHandler handler = new DataServiceRequestHandler(App.getData());
			response = handler.createJSONResponse(executeScriptRequest);
		} else if (ADMIN_CHANGE_DAILY_START_UPDATED.equals(requestType)) {
			// The remaining types trigger a local refresh and produce no reply.
			DASUtils.synchronizeScheduleStartTimeFromActiveMetrics();
		} else if (ADMIN_CHANGE_SERVICES_UPDATED.equals(requestType)) {
			// update the local services information
			try {
				Offerings offerings = new Offerings();
				offerings.importOfferings();
			} catch (Exception e) {
				logger.error("Unable to import offerings: " + e.getMessage());
			}
		} else if (ADMIN_CHANGE_DATASOURCES_UPDATED.equals(requestType)) {
			// Datasources are refreshed only on a DAS instance; elsewhere the request does
			// nothing.
			if (App.isDas()) {
				DataServiceDatasourceHandler.updateDatasources();
			}
		} else {
			logger.error("Ignoring unrecognized '" + ADMIN_CHANGE + "' request type '" + requestType + "'");
		}
		return response;
	}

	/**
	 * Synchronized together with finishElection and the cancel methods, which read and reset the
	 * same task fields. Any earlier pending completion is cancelled first, so overlapping
	 * election-starts yield a single finish 20 seconds after the last one.
	 */
	private synchronized void setupElectionCompletionTask() {
		// cancel any prior
		cancelAnyElectionCompletionTask();

		Runnable refreshCmd = new Runnable() {

			@Override
			public void run() {
				finishElection();
			}
		};

		ScheduledExecutorService scheduler = App.getSchedulingService();
		taskElectionCompletion = (scheduler.schedule(refreshCmd, ELECTION_DURATION_SECS, TimeUnit.SECONDS));

	}

	/**
	 * Thrown asynchronously with the status-change flag set after changes to connection, election
	 * or leadership state.
	 */
	private void throwStatusEvent() {
		DataServiceStatusEvent ev = new DataServiceStatusEvent(this);
		ev.setStatusChange(true);
		Events.throwEventAsynch(ev);
	}

	/**
	 * sort dasInstances alphabetically, then elect first one
	 */
	protected synchronized void finishElection() {

		// Runs on the scheduler 20 seconds after the last election-start. Registrations are copied
		// into a TreeSet and the lexicographically smallest id wins: {"das-b", "das-a", "das-c"}
		// elects "das-a". The ordering is case-sensitive, while the match against this instance's
		// id ignores case. With no registrations nothing changes and an error is logged.
		logger.debug("Election complete");
		if (dasInstances.isEmpty()) {
			logger.error("Cannot complete election with no instances - is the broker connected?");
		} else {

			TreeSet<String> ids = new TreeSet<String>(dasInstances);
			logger.debug("Paricipants: " + ids);
			logger.debug("Elected leader is " + ids.first());
			isLeader.set(ids.first().equalsIgnoreCase(id));

			// A new leader sends one heartbeat at once and then starts the periodic sender; other
			// instances only wait for heartbeats.
			if (isLeader()) {
				sendTopicControlTextMessage(TOPIC_LEADER_HEARTBEAT);
				setupLeaderHeartbeat();
			}
			// Clears the handle so isElectionInProgress returns false.
			cancelAnyElectionCompletionTask();
			throwStatusEvent();
		}
	}

	/**
	 * Replaces any running heartbeat task. The first beat comes after 5 seconds, then 60 seconds
	 * after each send ends; each run checks isLeader, so losing leadership silences it even before
	 * it is cancelled.
	 */
	private synchronized void setupLeaderHeartbeat() {
		cancelAnyLeaderHeartbeatTask();

		Runnable hbRunnable = new Runnable() {

			@Override
			public void run() {

				if (isLeader()) {
					sendTopicControlTextMessage(TOPIC_LEADER_HEARTBEAT);
				}
			}
		};

		ScheduledExecutorService scheduler = App.getSchedulingService();
		taskLeaderHeartbeat = (scheduler.scheduleWithFixedDelay(hbRunnable, 5, HEARTBEAT_PERIOD_SECS, TimeUnit.SECONDS));
	}

	/**
	 * Used by start, stop and the transport failure handler to clear every scheduled task this
	 * object owns.
	 */
	protected synchronized void cancelAnyScheduledTasks() {
		cancelAnyElectionCompletionTask();
		cancelAnyLeaderHeartbeatTask();
		cancelAnyReelectionTask();
	}

	private synchronized void cancelAnyReelectionTask() {
		if (taskReelection != null) {
			// cancel(false) lets a run already in progress finish; the handle is then cleared so a
			// later start can schedule a new one.
			taskReelection.cancel(false);
			taskReelection = null;
		}
	}

	private synchronized void cancelAnyElectionCompletionTask() {
		if (taskElectionCompletion != null) {
			taskElectionCompletion.cancel(false);
			taskElectionCompletion = null;
		}
	}

	private synchronized void cancelAnyLeaderHeartbeatTask() {
		if (taskLeaderHeartbeat != null) {
			taskLeaderHeartbeat.cancel(false);
			taskLeaderHeartbeat = null;
		}
	}

	public boolean isLeader() {
		return isLeader.get();
	}

	/**
	 * True from an election-start until the completion task handle is cleared.
	 */
	public boolean isElectionInProgress() {
		return taskElectionCompletion != null;
	}

	/**
	 * Read-only live view of the current registrations, not a copy; it changes as elections run.
	 */
	public Collection<String> getInstances() {
		return Collections.unmodifiableCollection(dasInstances);
	}

	/**
	 * Broadcasts only when all five clients are connected; otherwise does nothing.
	 */
	public void startElection() {
		if (isConnected()) {
			sendTopicControlTextMessage(TOPIC_ELECTION_START);
		}
	}

	/**
	 * One row per name with its type ("Queue" or "Topic") and an Enabled flag: names from the
	 * clients are true, names recorded in disabledClients are false.
	 */
	public TableData getClientNamesTable() {
		TableData table = new TableData("Client Names");
		table.addColumn("Name", String.class);
		table.addColumn("Type", String.class);
		table.addColumn("Enabled", Boolean.class);

		for (Map.Entry<String, String> clientsEnabled : getClientNames().entrySet()) {
			List<Object> column = new ArrayList<Object>();
			column.add(clientsEnabled.getKey());
			column.add(clientsEnabled.getValue());
			column.add(true);
			table.addRow(column);
		}

		for (Map.Entry<String, String> clientsDisabled : disabledClients.entrySet()) {
			List<Object> column = new ArrayList<Object>();
			column.add(clientsDisabled.getKey());
			column.add(clientsDisabled.getValue());
			column.add(false);
			table.addRow(column);
		}
		return table;
	}

	/**
	 * Collects every queue and topic name across the five clients; a name seen more than once
	 * appears once, keeping the type from the last put, so within a client a topic replaces a
	 * queue of the same name.
	 */
	public HashMap<String, String> getClientNames() {
		HashMap<String, String> clientNames = new HashMap<String, String>();
		for (MQClient client : getClients()) {
			for (String queueName : client.getQueueNames()) {
				clientNames.put(queueName, MQClient.JmsType.Queue.name());
			}
			for (String topicName : client.getTopicNames()) {
				clientNames.put(topicName, MQClient.JmsType.Topic.name());
			}
		}
		return clientNames;
	}

	/**
	 * Always five entries in a fixed order: alert, job, ui, request, control; entries can be null
	 * after stop().
	 */
	public ArrayList<MQClient> getClients() {
		ArrayList<MQClient> clients = new ArrayList<MQClient>();

		clients.add(getClientQueueAlert());
		clients.add(getClientQueueJob());
		clients.add(getClientQueueUi());
		clients.add(getClientQueueRequest());
		clients.add(getClientTopicControl());

		return clients;
	}

	public MQClient getClientQueueAlert() {
		return clientQueueAlert;
	}

	public MQClient getClientQueueJob() {
		return clientQueueJob;
	}

	public MQClient getClientQueueUi() {
		return clientQueueUi;
	}

	public MQClient getClientQueueRequest() {
		return clientQueueRequest;
	}

	public MQClient getClientTopicControl() {
		return clientTopicControl;
	}

	/**
	 * Sum of the five in-flight counters; 0 means no queue or topic message is being handled.
	 */
	public int getRunningTotal() {
		return runningQueueAlert.get() + getRunningQueueJobCount() + getRunningQueueUiCount() + getRunningQueueRequestCount() + getRunningTopicControlCount();
	}

	public int getRunningQueueJobCount() {
		return runningQueueJob.get();
	}

	public int getRunningQueueUiCount() {
		return runningQueueUi.get();
	}

	public int getRunningQueueRequestCount() {
		return runningQueueRequest.get();
	}

	public int getRunningTopicControlCount() {
		return runningTopicControl.get();
	}

}
