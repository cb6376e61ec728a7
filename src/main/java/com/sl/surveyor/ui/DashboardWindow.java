/*
 * ZK composer of the dashboard page, which picks one of two modes from the request parameters
 * after composing. With category and view, it posts onLaunch, whose handler resolves the view
 * through ZKUtils.loadRequestedView and opens a preview. Otherwise it builds the view list by
 * walking all categories recursively. Every preview is created from /admin/preview.zul and gets
 * view, inputs and run as attributes.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

/**
 * The dashboards page (/index.zul, /das/index.zul). With the query parameters category and view
 * (plus view inputs and run) it launches that view in a preview; without them it lists the views
 * the user may see, each opening its preview. It offers the admin desktop to users allowed it, the
 * report navigator and logout.
 */
public class DashboardWindow extends SurveyorForwardComposer
{
	private static final long serialVersionUID = 1L;

	private Button adminB;
	private Vbox viewsBox;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		super.doAfterCompose(comp);
		// the dialogs a preview opens by a relative name are in /admin/, as on the admin desktop
		desktop.setCurrentDirectory("/admin/");
		// The admin button stays hidden unless ZKUtils allows the current user the admin UI.
		adminB.setVisible(ZKUtils.isAllowedAdminUI(ZKUtils.getUserName()));
		// Final so the onLaunch listener can still read it after this method returns.
		final Map<String, String[]> params = Executions.getCurrent().getParameterMap();
		if (params.containsKey("category") && params.containsKey("view"))
		{
			// launched in an event, where the message boxes of a failed launch can be shown
			comp.addEventListener("onLaunch", new EventListener<Event>()
			{
				public void onEvent(Event event) throws Exception
				{
					ZKUtils.loadRequestedView(params, new ZKUtils.LaunchAction()
					{
						public void launch(ViewInfo view, String categoryName, Map<String, Object> userInputs, boolean run,
								boolean maximize)
						{
							openPreview(view, userInputs, run);
						}
					});
				}
			});
			// Posted rather than sent, so the launch runs as a separate event after composing
			// completes.
			Events.postEvent("onLaunch", comp, null);
		}
		else
		{
			listViews(App.getViews().getCategories(), "");
		}
	}

	private void listViews(Collection<ViewCategory> categories, String prefix)
	{
		List<ViewCategory> sorted = new ArrayList<ViewCategory>(categories);
		// Categories are listed by name, ignoring case, at every level.
		sorted.sort(Comparator.comparing(ViewCategory::getName, String.CASE_INSENSITIVE_ORDER));
		for (ViewCategory category : sorted)
		{
			// A category the user may not see gets no heading or buttons, but its subcategories
			// are still walked and may appear.
			if (ZKUtils.isPriviledgeCategory(category.getName()))
			{
				Label name = new Label(prefix + category.getName());
				name.setStyle("font-weight:bold");
				viewsBox.appendChild(name);
				for (final ViewInfo view : category.getViews())
				{
					// Disabled views and views the user is not permitted are left out; a category
					// with none of its views left still shows its heading.
					if (view.isEnabled() && ZKUtils.isPermittedView(category.getName(), view.getName()))
					{
						Toolbarbutton b = new Toolbarbutton(view.getName());
						b.setTooltiptext(view.getDescription());
						b.addEventListener("onClick", new EventListener<Event>()
						{
							public void onEvent(Event event)
							{
								// A list button opens the preview with no inputs and does not run
								// the view.
								openPreview(view, new HashMap<String, Object>(), false);
							}
						});
						viewsBox.appendChild(b);
					}
				}
			}
			// Subcategories carry the path, for example "Sales / Europe" under Sales.
			listViews(category.getCategories(), prefix + category.getName() + " / ");
		}
	}

	private void openPreview(ViewInfo view, Map<String, Object> inputs, boolean run)
	{
		Window w = (Window) Executions.createComponents("/admin/preview.zul", null, null);
		w.setAttribute("view", view);
		w.setAttribute("inputs", inputs);
		w.setAttribute("run", run);
		w.setPosition("top,center");
		// Attached to this page and shown overlapped at the top centre.
		w.setPage(window.getPage());
		w.doOverlapped();
	}

	public void onClick$adminB()
	{
		Executions.sendRedirect("/admin/index.zul");
	}

	public void onClick$navigatorB()
	{
		String user = ZKUtils.getUserName();
		String dashboard = ZKUtils.getDashboardURLPath(user);
		// A dashboard URL set for the user wins; otherwise the report navigator opens with the
		// user's query string, both in a new window.
		Executions.getCurrent().sendRedirect(dashboard != null ? dashboard
				: "/reports/index.zul" + ZKUtils.getRptNavQueryStringByUser(user), "_blank");
	}

	public void onClick$logoutB()
	{
		ZKUtils.logout(self);
	}
}
