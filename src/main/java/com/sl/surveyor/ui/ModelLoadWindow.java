/*
 * Load-test window that repeatedly sends "get-model-input" requests for every top-level SYSTEM
 * object over the "Yesterday" interval through a RemoteClient. It shows which models were
 * requested and how long each reply took. Start builds a working set and submits a worker Runnable
 * to the App worker service. The worker, and the reply listeners it registers, only append to two
 * copy-on-write lists. A one-second ZK timer on the UI side drains those lists into the list
 * models and updates the counters, so components are only touched from timer events. Stop cancels
 * the worker. Close and cleanup also stop the timer and client and unregister the
 * datasource-status observer. The MODEL_EXPORT capability is required both at compose time and on
 * each start.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.pdr.RemoteClient;
import com.sl.surveyor.utils.Licensing;
import com.sl.util.Pair;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Auxheader;
import org.zkoss.zul.Button;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Slider;
import org.zkoss.zul.Timer;

public class ModelLoadWindow extends SurveyorForwardComposer {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ModelLoadWindow.class.getName());

    RemoteClient remoteClient = null;
    Button startB;
    Button stopB;
    Button closeB;
    Button clearB;
    Listbox requestedLB;
    Listbox receivedLB;
    /**
     * Pairs still to be sent. In continuous mode each pair is appended again after sending, so the
     * set cycles forever; in burst mode it drains to empty.
     */
    private List<Pair<AnObject, Interval>> workingSet;
    Slider speedSL;
    Slider queueSL;
    Intbox burstIB;
    Label speedL;
    Label queueL;
    Label burstL;

    private Timer timer;

    ListModelList<AnObject> requestedModel = new ListModelList<AnObject>();
    ListModelList<Pair<AnObject, Long>> receivedModel = new ListModelList<Pair<AnObject, Long>>();
    /**
     * Send counter used only for trace logging; recreated on each start.
     */
    private AtomicInteger sCount = null;
    /**
     * Hand-off buffers filled by worker and reply threads and emptied by the UI timer.
     */
    private List<AnObject> requests = new CopyOnWriteArrayList<AnObject>();
    private List<Pair<AnObject, Long>> received = new CopyOnWriteArrayList<Pair<AnObject, Long>>();

    /**
     * Future of the running worker, or null when none is running; start, stop and cleanup cancel
     * it with interruption.
     */
    private Future<?> t;

    @Override
    public void doAfterCompose(Component comp) throws Exception {

        // This check runs ahead of super.doAfterCompose, before any component setup.
        Licensing.requireCapability(LicenseCapability.MODEL_EXPORT);

        super.doAfterCompose(comp);

        // The speed is sends per second, from 1 to 100. The worker reads speedL rather than the
        // slider, so the onScroll listener must keep the label in step; the default of 2 gives
        // 1000/2 = 500 ms between sends.
        speedSL.setMinpos(1);
        speedSL.setMaxpos(100);
        speedSL.setCurpos(2);
        speedL.setValue("2");
        speedSL.addEventListener("onScroll", new EventListener<Event>() {
            @Override
            public void onEvent(Event event) throws Exception {
                speedL.setValue("" + speedSL.getCurpos());
            }
        });

        remoteClient = new RemoteClient();

        requestedLB.setItemRenderer(new ListitemRenderer<AnObject>() {
            @Override
            public void render(Listitem li, AnObject o, int index) throws Exception {
                new Listcell(o.getName()).setParent(li);
                new Listcell((String) o.getProperty("os")).setParent(li);
                // The time column shows when the row is rendered, not when the request was sent.
                new Listcell("" + DateFormat.getTimeInstance().format(new Date())).setParent(li);
            }
        });
        receivedLB.setItemRenderer(new ListitemRenderer<Pair<AnObject, Long>>() {
            @Override
            public void render(Listitem li, Pair<AnObject, Long> p, int index) throws Exception {
                new Listcell(p.getFirst().getName()).setParent(li);
                new Listcell((String) p.getFirst().getProperty("os")).setParent(li);
                new Listcell("" + p.getSecond() + "ms").setParent(li);
            }
        });

        requestedLB.setModel(requestedModel);
        receivedLB.setModel(receivedModel);

        requestedLB.setMold("paging");
        receivedLB.setMold("paging");

        timer = new Timer(1 * 1000);

        timer.addEventListener("onTimer", new EventListener<Event>() {
            @Override
            public void onEvent(Event event) throws Exception {
                // remove(0) until empty moves items into the models in arrival order while other
                // threads may still be appending.
                while (requests.size() > 0) {
                    requestedModel.add(requests.remove(0));
                }
                while (received.size() > 0) {
                    receivedModel.add(received.remove(0));
                }
                while (requests.size() > 0) {
                    requestedModel.add(requests.remove(0));
                }

                ((Auxheader) window.getFellow("receivedAux")).setLabel("Received Models: " + receivedLB.getItemCount());
                ((Auxheader) window.getFellow("requestedAux"))
                        .setLabel("Requested Models: " + requestedLB.getItemCount());

                // The queue is requested rows minus received rows; for example, 30 requested and
                // 12 received gives 18. The slider maximum grows to fit and never shrinks.
                int qlen = requestedLB.getItemCount() - receivedLB.getItemCount();

                if (qlen > queueSL.getMaxpos()) {
                    queueSL.setMaxpos(qlen);
                }
                queueSL.setCurpos(qlen);

                queueL.setValue("" + qlen);

                // In burst mode the label shows how many pairs are left to send; otherwise it is
                // blank.
                if (burstIB.getValue() != null && burstIB.getValue() != -1 && workingSet != null)
                    burstL.setValue("" + workingSet.size());
                else
                    burstL.setValue("");

            }
        });
        timer.setRepeats(true);
        // The timer is given a parent in the window so that it runs as part of the page.
        timer.setParent(window.getFellow("northHB"));
        timer.start();

        // Any update from the observer re-enables the Start button. It is called once directly to
        // enable it now, then registered for DatasourceStatusEvent, and unregistered in cleanup.
        dObs = new DesktopObserver(desktop, new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                startB.setDisabled(false);
            }
        });

        dObs.update(null, null);

        Events.addEventListener(DatasourceStatusEvent.class, dObs);

    }

    AtomicInteger receivedLBcount = new AtomicInteger(0);
    DesktopObserver dObs;

    public void onClick$startB(Event ev) throws InterruptedException {

        Licensing.requireCapability(LicenseCapability.MODEL_EXPORT);

        // Starting is refused when there are no datasources, or when any datasource is neither
        // connected nor refreshing; the first such datasource is reported.
        if (App.getData().getDatasources().size() == 0) {
            Messagebox.show("No data services available", "Not Ready", Messagebox.OK,
                    "z-messagebox-icon z-messagebox-error");
            return;
        }

        for (final Datasource ds : App.getData().getDatasources().values()) {
            if (ds.getStatus() != Datasource.Status.connected && ds.getStatus() != Datasource.Status.refreshing) {
                Messagebox.show("Datasource " + ds.getName() + " is " + ds.getStatus(), "Not Ready", Messagebox.OK,
                        "z-messagebox-icon z-messagebox-error");
                return;
            }
        }

        // Any earlier worker is cancelled first, so only one worker sends at a time.
        if (t != null) {
            t.cancel(true);
            t = null;
        }

        requestedModel.clear();
        receivedModel.clear();

        sCount = new AtomicInteger(0);
        remoteClient.resetCount();
        receivedLBcount = new AtomicInteger(0);

        workingSet = new ArrayList<Pair<AnObject, Interval>>();

        final Integer burstValue = burstIB.getValue();
        // An empty burst box or -1 means continuous mode; any other value is the number of
        // requests to send once.
        final boolean burstMode = burstValue != null && burstValue != -1;

        IntervalDefinition intDef = App.getIntervals().getIntervalByName("Yesterday");
        // One interval is built and shared by every pair.
        final Interval yesterdayI = intDef.buildInterval(null);

        if (!burstMode) {// if not burst mode load the entire model set
            for (final AnObject obj : App.getData().getTopLevelObjects(ObjectType.SYSTEM)) {
                workingSet.add(new Pair<AnObject, Interval>(obj, yesterdayI));
            }            
        }
        else { // add enough items to fill the burst
            // Cycles over the systems until the burst count is reached. For example, 3 systems and
            // a burst of 7 give passes of 3, 3 and 1, making 7 pairs. The sizeBefore check ends
            // the loop when there are no systems; a burst of 0 or less gives an empty set, and the
            // worker returns at once.
            int burstCount = (int) burstIB.getValue();
            while( workingSet.size() < burstCount ) {
                final int sizeBefore = workingSet.size();
                for (final AnObject obj : App.getData().getTopLevelObjects(ObjectType.SYSTEM)) {
                    workingSet.add(new Pair<AnObject, Interval>(obj, yesterdayI));
                    if( workingSet.size() >= burstCount) {
                        break;
                    }
                }
                if (workingSet.size() == sizeBefore) {
                    break;
                }
            }
        }

        final Runnable r = new Runnable() {

            @Override
            public void run() {
                // Runs until cancel(true) interrupts the thread. Continuous mode sleeps between
                // sends and exits if interrupted while sleeping; burst mode sends back to back and
                // returns once the set is empty.
                while (!Thread.interrupted()) {
                    if (!burstMode) {
                        try {
                            Thread.sleep((long) (1000.0 / Integer.valueOf(speedL.getValue())));
                        } catch (InterruptedException e1) {
                            return;
                        }
                    } else if (workingSet.size() == 0) {
                        return;
                    }

                    if (workingSet.size() > 0) {
                        final Pair<AnObject, Interval> p = workingSet.remove(0);

                        // Interval start and end are sent as epoch milliseconds.
                        String request = "{\r\n  \"request\" : \"get-model-input\" ,  \"requestParams\" : { \"system\" : \""
                                + p.getFirst().getName() + "\" , \"interval\" : { \"start\" : "
                                + p.getSecond().getStart().getTime() + " , \"end\" : "
                                + p.getSecond().getEnd().getTime() + "} }}";
                        try {
                            // The object is recorded as requested before sending. Latency runs
                            // from the before timestamp to the moment the reply reaches the
                            // listener.
                            requests.add(p.getFirst());
                            final Date before = new Date();
                            logger.trace("send=" + sCount.incrementAndGet());
                            if (false) {
                                final String response = remoteClient.sendText(request);
                                if (response == null) {
                                    throw new Exception("repsonse is null");
                                }
                                final Date after = new Date();
                                synchronized (received) {
                                    received.add(new Pair<AnObject, Long>(p.getFirst(),
                                            after.getTime() - before.getTime()));
                                }
                            } else {
                                // The send is asynchronous; the listener runs when the reply
                                // arrives and only appends to received, leaving display to the
                                // timer.
                                remoteClient.sendText(request, new MessageListener() {
                                    @Override
                                    public void onMessage(Message message) {
                                        received.add(
                                                new Pair<AnObject, Long>(p.getFirst(), new Date().getTime() - before.getTime()));
                                    }
                                });
                            }
                            if (!burstMode) {
                                workingSet.add(p);
                            }
                        } catch (JMSException e) {                            
                            // Failures are printed and the loop carries on with the next pair; a
                            // failed pair is not re-queued.
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        // The future is kept so that stop, a restart or cleanup can interrupt the worker.
        t = App.getWorkerService().submit(r);
    }

    public void onClick$closeB(Event ev) throws InterruptedException {
        cleanup();
        window.detach();
    }

    /**
     * Only the worker is cancelled; the timer keeps draining, so replies that arrive late still
     * appear.
     */
    public void onClick$stopB(Event ev) throws InterruptedException {
        if (t != null) {
            t.cancel(true);
            t = null;
        }
    }

    /**
     * Only the displayed rows are cleared; items still buffered are added on the next timer tick.
     */
    public void onClick$clearB(Event ev) throws InterruptedException {
        receivedModel.clear();
        requestedModel.clear();
    }

    @Override
    public void cleanup() {
        logger.info("SHUTTING DOWN ModelLoadWindow");
        if (t != null) {
            t.cancel(true);
            t = null;
        }
        if (timer != null) {
            timer.stop();
        }
        if (remoteClient != null) {
            try {
                remoteClient.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Events.removeEventListener(dObs);
        super.cleanup();
    }

}
