/*
 * Offers a drop-down tree of one object type's metrics, built from the type's metric root, and
 * lets only leaf metrics that pass the path map and the data-type set be chosen. The tree is built
 * only when init() runs, after the constructor has set the fields that isSelectable reads. When a
 * label box is given, init also adds an info icon there and refreshes its tooltip each time the
 * choice changes.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;

/**
 * Chooses a metric of an object type from its metric tree. Only metrics (not folders) can be
 * chosen, and of those only the ones in the metrics map (by path; null: all of the type) whose
 * data type is allowed (null: any). An icon next to the label (when a label box is given) shows
 * the description of the chosen metric. The tree is built by {@link #init()}; choosing a metric
 * posts "onChange".
 */
public class MetricSelector extends TreeNodeSelector<Metric>
{
	private static final long serialVersionUID = 1L;

	private final Hbox labelBox;

	private final ObjectType type;

	private final Set<Class<? extends Data>> allowedTypes;

	private final Map<String, Metric> metrics;

	private Image infoI;

	public MetricSelector(Hbox labelBox, ObjectType type, Metric current, int propType, Set<Class<? extends Data>> allowedTypes,
			Map<String, Metric> metrics)
	{
		super(current);
		this.labelBox = labelBox;
		this.type = type;
		this.allowedTypes = allowedTypes;
		this.metrics = metrics;
	}

	public void init()
	{
		Metric root = App.getData().getMetrics(type);
		// The root itself is not listed, only what lies below it; with no metric root for the type
		// the tree is empty.
		buildTree(root == null ? Collections.<Metric>emptyList() : Collections.singletonList(root));
		if (labelBox != null)
		{
			infoI = new Image("/images/info.gif");
			infoI.setParent(labelBox);
			showInfo();
			addEventListener(Events.ON_CHANGE, new EventListener<Event>()
			{
				@Override
				public void onEvent(Event event) throws Exception
				{
					showInfo();
				}
			});
		}
	}

	public Metric getSelectedMetric()
	{
		return getSelected();
	}

	@Override
	boolean isSelectable(Metric m)
	{
		return !m.isFolder() && (metrics == null || metrics.containsKey(m.getPath()))
				&& (allowedTypes == null || allowedTypes.contains(m.getDataType()));
	}

	@Override
	String getText(Metric m)
	{
		return m.getDisplayName();
	}

	private void showInfo()
	{
		Metric m = getSelected();
		String desc = m == null ? null : m.getDescription();
		if (m != null && m.getUnits() != null && !m.getUnits().isEmpty())
		{
			// Units are appended in brackets: description "Bytes read" with units "KB" gives
			// "Bytes read (KB)"; with no description it is just "(KB)".
			desc = (desc == null || desc.isEmpty() ? "" : desc + " ") + "(" + m.getUnits() + ")";
		}
		infoI.setTooltiptext(desc);
		// With neither description nor units the icon is hidden rather than showing an empty
		// tooltip.
		infoI.setVisible(desc != null && !desc.isEmpty());
	}
}
