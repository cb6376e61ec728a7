package com.sl.surveyor.ui;

import com.sl.security.AuditLogger;
import com.sl.security.OAuthConfig;
import com.sl.security.Roles;
import com.sl.security.SurveyorUserPrincipal;
import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.impl.GetDataFunction;
import com.sl.surveyor.functions.impl.GetInstanceDataFunction;
import com.sl.surveyor.functions.impl.ModelExportFunction;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.DomainsImporter;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.group.UnavailableAnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.LogoutServlet;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.SafeLogUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.script.ScriptEngine;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

import org.apache.commons.lang.WordUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlBasedComponent;
import org.zkoss.zk.ui.Sessions;
import org.zkoss.zk.ui.SuspendNotAllowedException;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.ForwardEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Datebox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timebox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Tree;
import org.zkoss.zul.TreeModel;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;
import org.zkoss.zul.impl.InputElement;
import org.zkoss.zul.impl.MessageboxDlg;

public class ZKUtils
{
	public static final String INPUT_WIDTH="200px";
	public static final String ON_DESTROY="onShutdown";
	public static final String ON_CLOSE_LATER="onCloseLater";
	private static final org.slf4j.Logger logger=LoggerFactory.getLogger(ZKUtils.class);
	private static final org.apache.log4j.Logger userActionsLogger=org.apache.log4j.Logger.getLogger("com.sl.surveyor.ui.userActions");

	/**
	 * Attribute key on the instance-metric property that holds the metric the user last chose;
	 * read by getObjectsFor.
	 */
	private static final String SELECTED_INST_METRIC="displayed-instance-metric";
	public static final String SHARED_WITH="shared-with";
	public static final String SUMM_TYPE_CURRENT_VAL="summary_type_currentVal";
	public static final String SUMM_CHECK_CURRENT_VAL="summary_check_currentVal";
	public static final int ICON_WIDTH=80;
	public static final int ICON_MAX_CHARS=12;

	/**
	 * Gets a String Label formatted for a user input control.
	 * 
	 * @param text
	 *            the text to display.
	 * @return the Label object.
	 */

	public static Label getInputLabel(String  text)
	{
		Label	label=new Label(text);
		return label;
	}
	/**
	 * Gets a String Label within a Vbox formatted for a user input control.
	 * 
	 * @param pd
	 *            the prop def whose display name is shown.
	 * @return the Vbox containing the label
	 */
	public static Vbox getBoxedLabel(PropertyDef pd)
	{
		Vbox	ret=new Vbox();
		ret.setSpacing("0px");
		// Example: "max-cpu-load" becomes "Max Cpu Load": hyphens turn into spaces and each word's
		// first letter is upper-cased.
		String	displayName=pd.getDisplayName();
		displayName=displayName.replaceAll("-", " ");
		displayName=WordUtils.capitalize(displayName);
		getInputLabel(displayName).setParent(ret);				
		return ret;
	}
	/**
	 * Builds a one-row select list for pd and writes the initial value into both maps while
	 * building. The caller therefore has a value even if the user never touches the list. Returns
	 * null when there is nothing to choose from and no value.
	 */
	public static Listbox getPropertySelectBoxNoLabel(final PropertyDef pd,List<String> displayItems,List<?> values,final Map<String,Object> userInputs,final Map<String,Object> evalContext,final Callable<?> updateTask,boolean isPickList)
	{
		final Listbox	lb=new Listbox();
		lb.setId(pd.getId());
		lb.setMold("select");
		lb.setRows(1);
		lb.setStyle("border: 1px solid #E3E3E3");
		if(isPickList)
		{	//if ie, expand option list at runtime.
			// Auto width applies only to Internet Explorer other than IE9, and only when
			// selector.ie.expand is "true". Every other case uses INPUT_WIDTH.
			boolean autoWidth=false;
			if (Executions.getCurrent().isExplorer() && !Executions.getCurrent().isBrowser("ie9"))
			{
				String autoExpand = App.getProperties().getProperty("selector.ie.expand");
				if("true".equals(autoExpand))
				{
					autoWidth=true;
				}
			}
			if(autoWidth)
			{
				// This style replaces the border style set above.
				lb.setStyle("width: auto"); 
			}
			else
			{
				lb.setWidth(INPUT_WIDTH);
			}
		}
		else
		{
			lb.setWidth(INPUT_WIDTH);	
		}
		Object	value=pd.getPropertyValue();
		Object	lastUserInput=userInputs.get(pd.getId());			
		// A key present in userInputs wins even when it maps to null; a null then goes through the
		// null handling below.
		if (userInputs.containsKey(pd.getId()))
		{
			value = lastUserInput;	
		}
		if(value instanceof PropEnum)
		{
			// A PropEnum is replaced by the value under its default key or, without a default, by
			// the first value in the enum's map order.
			PropEnum	pe=(PropEnum)value;
			if(pe.getDefault()!=null)
			{
				value=pe.getValues().get(pe.getDefault());	
			}
			else if(!pe.getValues().isEmpty())
			{
				value=pe.getValues().values().iterator().next();
			}
		}
		else if(value==null)
		{
			if(pd.getDefaultValue()!=null)
			{
				value=pd.getDefaultValue();
			}
			else if(values.isEmpty())
			{
				try
				{
					Messagebox.show("ERROR : no possible value for "+pd+" to be null");
				}catch(Exception e)
				{
					logger.warn(e.getMessage());
					logger.debug("",e);
				}
				// No listbox is built in this case. The message box is shown on a best-effort
				// basis, and a failure to show it is only logged.
				return null;
			}
			else
			{
				value=values.get(0);
			}
		}
		putValueInContextAndInputs(value, pd.getId(), evalContext, userInputs);
		String tooltipProps = App.getProperties().getProperty("system.selector.tooltip");
		// Pick-list tooltips need system.selector.tooltip to be set. With more than 200 items they
		// are kept only if that property contains "name". Example: 250 items and a property of
		// "id" give no tooltips.
		if(isPickList && (tooltipProps==null || (!tooltipProps.contains("name") && displayItems.size()>200))){
			tooltipProps=null;			
		}
		for(int i=0;i<displayItems.size();i++)
		{
			Listitem	li=new Listitem(displayItems.get(i),values.get(i));
	 
			if (isPickList && tooltipProps != null)
			{
				String tooltipStr = displayItems.get(i);
				// Entries of a single character get no tooltip.
				if (tooltipStr.length() > 1)
				{ 
					li.setTooltiptext(tooltipStr);
				}				
			}							 			
			li.setParent(lb);
			// An item matches by equals, or by identity so that a null value selects a null item.
			if(value!=null && value.equals(values.get(i)))
			{
				li.setSelected(true);
			}
			else if(value==values.get(i))
			{
				li.setSelected(true);
			}
		}
		//should not need this but we do...
		if(lb.getSelectedItem()==null)
		{
			if(lb.getItemCount()>0)
			{
				lb.setSelectedIndex(0);
				putValueInContextAndInputs(lb.getSelectedItem().getValue(), pd.getId(), evalContext, userInputs);
			}
			else
			{
				if(evalContext!=null)
					evalContext.remove(pd.getId());
				if(userInputs!=null)
					userInputs.remove(pd.getId());
			}
		}
		// Without an eval context no listener is added, so later selections are not recorded.
		if(evalContext!=null)
			lb.addEventListener("onSelect",new EventListener()
			{
	
				public void onEvent(Event event) throws Exception
				{
					putValueInContextAndInputs(lb.getSelectedItem().getValue(), pd.getId(), evalContext, userInputs);
					if(updateTask!=null)
					{
						updateTask.call();
					}
				}
				
			});
		return lb;
	}
	private static void putValueInContextAndInputs(Object value, String propID,
			Map<String, Object> evalContext, Map<String, Object> userInputs)
	{
		if(evalContext!=null)
			evalContext.put(propID,value);
		if(userInputs!=null)
			userInputs.put(propID,value);				
	}
	/**
	 * Gets a String Label within a Vbox formatted for a user input
	 * select control with the given display items and values.
	 * @param pd
	 *            the prop def.
	 * @return the Vbox containing the select list
	 */
	public static Vbox getPropertySelectBox(final PropertyDef pd,List<String> displayItems,List<?> values,final Map<String,Object> userInputs,final Map<String,Object> evalContext, Callable<?> updateTask,boolean isPickList)
	{
		final Vbox	vb=getBoxedLabel(pd);
		Listbox lb=getPropertySelectBoxNoLabel(pd,displayItems,values,userInputs,evalContext,updateTask,isPickList);
		vb.appendChild(lb);
		return vb;
	}
		
	/**
	 * Validates numeric input against a maximum, and blank input passes so other validations can
	 * apply. A leading + or - marks a relative value, which is capped at 2000 instead of max.
	 * Example with max 31: "45" fails, "+45" and "-45" pass, and "+2001" fails.
	 */
	static class MyConstraint implements Constraint {
		int max;
		String field = null;
		public MyConstraint(int intMax)
		{
			max=intMax;
		}
		
		public MyConstraint(String fname, int intMax) {
			max = intMax;
			field = fname;
		}

		public void validate(Component comp, Object obj) throws WrongValueException
		{
 
			if(obj!=null)
			{
				String	value=obj.toString();
				value=value.trim();
				 
				if(value.length()>0) //let other validations apply.
				{
					boolean	relative=false;
					// Only the sign is stripped, so a negative relative value is checked by its
					// magnitude: "-45" is tested as 45.
					if(value.startsWith("+") || value.startsWith("-"))
					{
						relative=true;
						value=value.substring(1);
					}
					//Special handling of "last" for the "day of month" field. 					
					if("day of month".equalsIgnoreCase(field) && "last".equals(value.toLowerCase())) {
						return;
					}
					else {
					 
					int	intVal=0;
					try
					{
						intVal=Integer.parseInt(value);
					}catch(NumberFormatException ee)
					{
						throw new WrongValueException(comp,"A valid number must be specified");
					}
					if(relative)
					{
						if(intVal>2000)
						{
							throw new WrongValueException(comp,"Relative values should not exceed 2000");
						} 
					} 
					else if(!relative && intVal>max)
					{
						throw new WrongValueException(comp,"The value must not exceed "+max);
					} 
				}
				}
			}
		}
 
	}

	public static Constraint getConstraint(int max)
	{
		Constraint	ret=new MyConstraint(max);
		return ret;
	}

	/**
	 * Adds a menu entry for a metric under parent. A metric without children becomes a clickable
	 * item; one with children becomes a submenu, filled recursively.
	 */
	public static void addMetricChildren(final Menupopup parent,final Metric metric,final PropertyDef pd,final Textbox field,final Map userInputs,final Map evalContext) 
	{		
		//Don't show "hidden" or "instances" metrics.
		//The end of path rule excludes discover metrics.
		if(pd.getType()==PropertyDef.TYPE_METRIC && (metric.getName().equals("Hidden") || metric.getName().equals("instances")))return;
			
		if(pd.getType()==PropertyDef.TYPE_INSTANCE_METRIC && metric.getPath().endsWith("/discover"))return;
			// A skipped metric takes its whole subtree with it, since recursion only happens below
			// this point.
			if(metric.isEmpty())
			{		
				Menuitem	mi=new Menuitem(metric.getName());				
				mi.setParent(parent);				
				mi.addEventListener("onClick", new EventListener()
				{
					public void onEvent(Event event) throws UiException
					{
						// Shows the name in field and the path as its tooltip. Both maps store the
						// Metric object itself, not its name, and both must be non-null here.
						field.setValue(metric.getName());
						field.setTooltiptext(metric.getPath());
						evalContext.put(pd.getId(),metric);
						userInputs.put(pd.getId(), metric);
						if(logger.isDebugEnabled())
						{
							logger.debug("USERINPUTS="+userInputs);
						}
					}			
				});
			}
			else
			{
				Menu	menu=new Menu(metric.getName());
				menu.setParent(parent);
				Menupopup	mp=new Menupopup();
				mp.setParent(menu);				
				for(Metric childMetric:metric)
				{
					addMetricChildren(mp,childMetric,pd,field,userInputs,evalContext);				
				}
			}		
	}
	/**
	 * Collects the objects a property may offer, narrowed in turn by group, condition script,
	 * module and metric support. A null group or group id -1 means every object the user may see,
	 * and id -2 means the group's direct children. Both of those drop members of the exclusion
	 * group. Any other group contributes its descendants.
	 */
	public static Collection<AnObject>	getObjectsFor(PropertyDef pd,AnGroup currentGroup,boolean topLevelMetricSupportIsOn)
	{
		Function propFunc=pd.getFunction();
		ObjectType	ot=pd.getObjectType();
		if(ot==null)ot=ObjectType.SYSTEM;
		Collection<AnObject> objects=null;
		if(currentGroup==null || currentGroup.getId().intValue()==-1)
		{
			objects=getPermittedObjects(getUserName(), ot);
			objects.removeAll(App.getGroups().getExclusionGroup().getDescendants(ot, true,false));
		}
		else if(currentGroup.getId().intValue()==-2)
		{
			objects=new HashSet<AnObject>(currentGroup.getChildren());
			objects.removeAll(App.getGroups().getExclusionGroup().getDescendants(ot, true,false));
		}
		else objects=currentGroup.getDescendants(ot, true,true);
		
		/*
		 * If the Property (pd) has a 'condition' attribute, filter the objects by evaluating it
		 * against the info properties of the objects of the specified type.
		 */
		if(pd.getAttribute("condition")!=null)
		{
			// Any failure evaluating the condition is swallowed and the unfiltered set is kept.
			try
			{
				ScriptEngine	engine=App.getJSEngine(); 
				objects=new HashSet<AnObject>(DataUtils.filterSystems(objects,(String)pd.getAttribute("condition"),App.getData().getPropKeys(ot),engine));									
			}catch(Exception e){}			
		}
		if(pd.getFunction().getProperty("module")!=null)
		{
			// A blank module name leaves the set as it is. A name with no matching module empties
			// it, so the property offers nothing.
			try
			{				
				String	val=(String)pd.getFunction().getProperty("module").getPropertyValue();
				if(val!=null)
				{
					val=val.trim();
					if(val.length()>0)
					{
						Module	m=App.getData().getModules().get(val);
						if(m==null)
						{
							objects=new HashSet<AnObject>();
						}
						else
						{
							Collection<AnObject> objs=App.getData().getObjectsFrom(pd.getObjectType(),m);
							objects.retainAll(objs);
						}
					}				
				}
			}catch(Exception e){}			
		}
		
		// Metric-support narrowing runs only when the caller enables it and the object type has
		// support data. For other function types the set is returned as filtered so far.
		if(topLevelMetricSupportIsOn && App.getData().getMetricSupport(ot)!=null) 
		{			
		if(propFunc instanceof GetDataFunction)
		{			
			final PropertyDef metricProp=propFunc.getProperty("metric");
			Metric	hardCodedMetricValue=null;
			if(metricProp!=null && metricProp.isPreset())
			{
				hardCodedMetricValue=(Metric)metricProp.getPropertyValue();				
			}
			if(hardCodedMetricValue instanceof Unavailable)
			{
				hardCodedMetricValue=null;
			}
			
			if(hardCodedMetricValue!=null)
			{
				//Still need to eval any shared props.
				int	oldHash=-1;
				// Walks the SHARED_WITH chain starting at pd. Each property whose GetDataFunction
				// has a metric with metric-support "on" narrows the set to objects that support
				// that metric. The result is therefore the intersection across the whole chain.
				for(PropertyDef pd2=pd;pd2!=null;pd2=(PropertyDef)pd2.getAttribute(SHARED_WITH))
				{
					Map<String,Set<AnObject>>	mSupport=null;
					try
					{
							
						mSupport=App.getData().getMetricSupport(ot);
						Function sharedPropFunc=pd2.getFunction();
						Metric sharedPropFuncMetric=(Metric)sharedPropFunc.getPropertyValue("metric");
						if(sharedPropFunc instanceof GetDataFunction && sharedPropFuncMetric!=null && "on".equals(sharedPropFunc.getPropertyValue("metric-support")))
						{ 
							Set<AnObject> sup=mSupport.get(sharedPropFuncMetric.getPath());
							if(sup==null || sup.isEmpty())
							{																
								// A metric that no object supports aborts the whole lookup. This
								// is the only exception rethrown below; any other one is logged
								// and the walk moves on to the next property.
								throw new IllegalStateException(sharedPropFuncMetric+" is not supported by any "+ot.getName()+".");
							}
							objects.retainAll(sup); // remove objects NOT supporting sharedPropFuncMetric
						}
						// Stops when a property in the chain has the same hash code as the one
						// before it, which ends a chain that points back to itself.
						if(oldHash==pd2.hashCode())
						{
							logger.warn("ERROR: oldHash=="+"pd2.hashCode()");
							break;
						}
						oldHash=pd2.hashCode();
					}catch(IllegalStateException ise)
					{
						throw ise;
					}					
					catch(Exception e)
					{						
						logger.warn("METRIC="+hardCodedMetricValue);
						logger.warn("MS="+mSupport.get(hardCodedMetricValue.getPath()));
						logger.debug("",e);
					}
					
				}
			}
		}
		else if(propFunc instanceof GetInstanceDataFunction)
		{
			final PropertyDef iMetricProp=propFunc.getProperty("instance-metric");
			Metric	hardCodedMetricValue=null;
			if(iMetricProp!=null && iMetricProp.isPreset())
			{
				hardCodedMetricValue=(Metric)iMetricProp.getPropertyValue();					
			}
			if(hardCodedMetricValue instanceof Unavailable)
			{
				hardCodedMetricValue=null;
			}
		
			// When the instance metric is prompted rather than preset, the metric the user last
			// chose, stored under SELECTED_INST_METRIC, is used instead.
			if(hardCodedMetricValue==null) //Need the current value if instance_metric is prompt...
			{
				hardCodedMetricValue=(Metric)iMetricProp.getAttribute(SELECTED_INST_METRIC);
			}
			if(hardCodedMetricValue!=null)
			{
				// Any failure here is logged and not rethrown, and the objects are returned
				// without this narrowing.
				try
				{
					Map<String,Set<AnObject>> ms=App.getData().getMetricSupport(ot);
					if(ms!=null)
					{ 
						Set<AnObject> supportedObjects=ms.get(hardCodedMetricValue.getPath());
						objects.retainAll(supportedObjects);
					} 
				}catch(Exception ee)
				{
					logger.warn(ee.getMessage());
					logger.debug("",ee);
				}
			}			
		}
		}
		return objects;
	}
	/**
	 * With union true, a metric is kept if at least one object supports it; otherwise every object
	 * must support it. Example: A supports m1 and m2, B supports m2. Union gives {m1, m2}, while
	 * requiring all gives {m2}.
	 */
	public static Collection<Metric> getComputerMetrics(Collection<AnObject> systems,boolean union)
	{
		ObjectType	type=null;
		Collection<AnObject> available=new HashSet<AnObject>(systems);
		for(Iterator<AnObject> it=available.iterator();it.hasNext();)
		{
			AnObject	system=it.next();
			// Unavailable objects and objects of unknown platform are dropped before both the type
			// and the support test. They therefore never veto a metric when union is false.
			if(system instanceof Unavailable || Platform.UNKNOWN.equals(system.getPlatform()))
			{
				it.remove();
				continue;
			}
			// The type is taken from the last usable object, so all objects are expected to share
			// one type. With none left, type stays null and an empty set is returned.
			type=system.getType();
		}
		Collection<Metric>	ret=new HashSet<Metric>();
		if(type==null)return ret;
		Map<String,Set<AnObject>>	metricSupport=App.getData().getMetricSupport(type);
		if(metricSupport==null)return ret;
		
		if(metricSupport.isEmpty())return ret;
		
		Metric	metricTree=App.getData().getMetrics(type);
		for(Map.Entry<String,Set<AnObject>> entry:metricSupport.entrySet())
		{
			boolean supported=false;
			if(union)
			{
				for(AnObject	sys:available)
				{
					if(entry.getValue().contains(sys))
					{
						supported=true;
						break;
					}
				}
			}
			else
			{
				supported=entry.getValue().containsAll(available);
			}
			if(supported)
			{
				ret.add(metricTree.getByPath(entry.getKey()));											
			}			
		}				
		return ret;
	}
	/**
	 * Always leaves a value for pd in both maps. That value is "false" (the Default entry) when
	 * there is no summary data or the property is preset, and otherwise the selected summary type.
	 */
	public static void addMetricSummaryOptions(final Vbox widget,final PropertyDef pd,final Map userInputs,final Map evalContext)
	{
		String currVal="false";
		if(App.getData().hasSummary() && pd.getMode()!=PropertyMode.PRESET)
		{
			final Vbox	box=getBoxedLabel(pd);
			box.setParent(widget);
			
			//get current value
			currVal=(String)userInputs.get(pd.getId());
			if(currVal==null)
			{
				if(pd.getMode()==PropertyMode.PROMPT)
				{
					currVal=(String)pd.getPropertyValue();	
				}
			}
			if(currVal==null)currVal="false";
			final Listbox lb=new Listbox();
			lb.setParent(widget);	
			lb.setMold("select");
			lb.setRows(1);
			lb.setWidth(INPUT_WIDTH);
			lb.setStyle("border: 1px solid #E3E3E3");
			Listitem	li=new Listitem("Default","false");			
			li.setParent(lb);//default
			// Entries are keyed by display tag, so they appear after Default sorted by tag. Two
			// summary types with the same tag collapse into one entry, and the later one wins.
			SortedMap<String, String>	tagsMap=new TreeMap<String, String>();		
			Collection<String>	summaryTypes=null;
			// For a ModelExportFunction only the property's own options are offered; without
			// options the list holds just Default.
			if(pd.getFunction() instanceof ModelExportFunction)
			{				
				if(pd.getOptions()!=null && !pd.getOptions().isEmpty())
				{
					summaryTypes=(Collection<String>)pd.getOptions();
				}
			}
			else summaryTypes=App.getData().getSummaryTypes();
			if(summaryTypes!=null)
			{
				for(String sType:summaryTypes)
				{
					if(sType!=null)
					{
						sType=sType.trim();
						// The tag comes from the property summary.tag.<type> and defaults to the
						// type name itself.
						String	tag=App.getProperties().getProperty("summary.tag."+sType,sType);
						tagsMap.put(tag,sType);
					}
				}
			}
			for(String tag:tagsMap.keySet())
			{
				li=new Listitem(tag,tagsMap.get(tag));
				if(currVal!=null && currVal.equals(tagsMap.get(tag)))
				{
					li.setSelected(true);
				}
				li.setParent(lb);	
			}
			// A current value that matches no summary type selects Default.
			if(lb.getSelectedItem()==null && lb.getItemCount()>0)
			{
				lb.setSelectedItem(lb.getItemAtIndex(0));
			}
			currVal=(String)lb.getSelectedItem().getValue();
			lb.addEventListener("onSelect",new EventListener()
			{
				public void onEvent(Event event) throws UiException
				{
					// The maps are passed as userInputs then evalContext, the reverse of the
					// parameter names. Both maps receive the same value and null maps are skipped,
					// so the order has no effect.
					putValueInContextAndInputs(lb.getSelectedItem().getValue(), pd.getId(), userInputs, evalContext);												
				}
			});	
		}
		putValueInContextAndInputs(currVal, pd.getId(), userInputs, evalContext);
	}	
	/**
	 * Checks to see that the supplied group name is valid.
	 * @param newName the name to check.
	 * @param group the group the name will be tied to or null.
	 * @param c the Textbox component. this is sent to the WrongValueException on an invalid.
	 * @throws WrongValueException if the group name is invalid.
	 */
	public static void checkGroupName(String newName,AnGroup group,Textbox c)
	{
		//Check if group is already in use.
		newName=newName.trim();
		// All checks run on the trimmed name, so "  Web  " is tested as "Web".
		if(newName.length()==0)
		{
			throw new WrongValueException(c,"Enter a valid name");	
		}
		if(newName.endsWith("(T)"))
		{
			throw new WrongValueException(c,"Group name cannot end with (T)");	
		}
		// A tab is reported as <tab> because it would be invisible in the message.
		String[]	chars={",","/",">","<",":","\\","\"","?","|","*","\t"};
		
		for(String s:chars)
		{
			if(newName.contains(s))
			{
				if(s.equals("\t"))s="<tab>";
				throw new WrongValueException(c,"Invalid character: "+s);
			}
		}
		if(group==null)
		{
			//check for name clashes..
			if(App.getGroups().getGroupByName(newName)!=null)
			{
				throw new WrongValueException(c,"A group of that name already exists");	
			}
		}
		else
		{
			AnGroup	existingGroup=(AnGroup)App.getGroups().getGroupByName(newName);
			// Keeping a group's own name while editing is allowed; only a different group with
			// that name is a clash.
			if(existingGroup!=null && !existingGroup.equals(group))
			{
				throw new WrongValueException(c,"A group of that name already exists");								
			}
		}
		// The error message is cleared only when every check passes.
		c.clearErrorMessage();
	}
	/**
	 * Checks to see that the supplied interval definition name is valid.
	 * @param newName the name to check.
	 * @param ivl the IntervalDefinition being renamed or null.
	 * @param component the Textbox component. this is sent to the WrongValueException on an invalid.
	 * @throws WrongValueException if the interval definition name is invalid.
	 */
	public static void checkIntervalName(String newName,IntervalDefinition ivl,Textbox component)
	{
		//Check if interval definition is already in use.
		newName=newName.trim();
		if(newName.length()==0)
		{
			throw new WrongValueException(component,"Enter a valid name");	
		}
		
		// The 100-character limit applies to the trimmed name.
		if(newName.length() > 100)
		{
			throw new WrongValueException(component,"Max length is 100 characters");	
		}
		String[]	chars={",","/",">","<",":","\\","\"","?","|","*","\t"};
		
		for(String s:chars)
		{
			if(newName.contains(s))
			{
				if(s.equals("\t"))s="<tab>";
				throw new WrongValueException(component,"Invalid character: "+s);
			}
		}
		if(ivl==null)
		{
			//check for name clashes..
			if(App.getIntervals().getIntervalByName(newName)!=null)
			{
				throw new WrongValueException(component,"An interval of that name already exists");	
			}
		}
		else
		{
			IntervalDefinition existingIvl = App.getIntervals().getIntervalByName(newName); 
			if(existingIvl != null && !ivl.equals(existingIvl))
			{
				throw new WrongValueException(component,"An interval of that name already exists");								
			}
		}
		component.clearErrorMessage();
	}

	/**
	 * Checks to see that the supplied date box has a date and a time.
	 * @param db the date box.
	 * @param tb the time box.
	 * @return the date combined with the time (milliseconds cleared).
	 * @throws WrongValueException if either the date or time has not been set.
	 */ 
	public static Date combineDate(Datebox db,Timebox tb)
	{
		if(db.getValue()==null)
		{
			throw new WrongValueException(db,"You must enter a valid date");
		}
		if(tb.getValue()==null)
		{
			throw new WrongValueException(tb,"You must enter a valid time");
		}		
		// Takes the day from db and the hour, minute and second from tb, with milliseconds
		// cleared. Example: a time of 14:05:09.750 becomes 14:05:09.000 on the chosen day. Both
		// use the default time zone.
		Calendar	cal=Calendar.getInstance();
		cal.setTime(db.getValue());
		Calendar	timeCal=Calendar.getInstance();
		timeCal.setTime(tb.getValue());
		cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND,timeCal.get(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
	public static Constraint getConstraint(String name, int max)
	{
		return new MyConstraint(name, max);
	}

	public static interface LaunchAction {
		void launch(ViewInfo viewToLaunch, String categoryName,
				Map<String, Object> userInputs, boolean runNow,
				boolean maximize) throws InterruptedException;
	}

	/**
	 * Removes the first value named <code>name</code> from the enum if the enum is of the given type.
	 * @return true if a value was removed.
	 */
	private static boolean deleteNamedObjectInEnum(int type, String name, PropEnum pe) {
		if (pe == null) return false;
		if (pe.getType() != type) return false;

		// Only the first value whose name matches is removed. Named values match on getName and
		// others on toString.
		Iterator<Object> objIter = pe.getValues().values().iterator();
		while (objIter.hasNext()) {
			Object obj = objIter.next();
			String objName = obj instanceof Named? ((Named)obj).getName(): obj.toString();
			if (objName.equals(name)) {
				objIter.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes references to a named object from a group of views and from the pick lists.
	 */
	public static void deleteNamedReferences(final int type,
			final Named obj, Collection<? extends ViewInfo> views)
	{
		// Views are collected in a set and saved once after the whole walk, even if several of
		// their properties changed.
		final Set<ViewInfo> viewsNeedingSaving = new HashSet<ViewInfo>();
		final String name = obj.getName();
		UIUtils.PropertyHandler handler = new UIUtils.PropertyHandler() {

			public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef pd) {
				// Pick lists lose the named entry. Preset or prompt properties holding the object
				// itself are moved to no-value mode.
				if((pd.getMode() == PropertyMode.PICK_LIST)
						&& deleteNamedObjectInEnum(type, name, (PropEnum) pd.getPropertyValue())) {
					// If the view contained the obj, mark it as modified
					// to record that it was changed.
					viewsNeedingSaving.add(v);
					v.setLastModified(new Date());
					v.setChangedOn(v.getLastModified());
				}
				// Check to see if property had a preset or prompt object name.
				else if (((pd.getMode() == PropertyMode.PRESET)
						|| (pd.getMode() == PropertyMode.PROMPT))
						&& obj.equals(pd.getPropertyValue())) {

						// A failed move is only logged, and the view is still marked changed and
						// saved.
						if(pd.moveToNoValueMode()==null) {
							logger.warn("Unable to unset value from PropertyDef {} in view {}", pd.getName(), v.getName());
						}
						viewsNeedingSaving.add(v);

						v.setLastModified(new Date());
						v.setChangedOn(v.getLastModified());
				}
			}

		};
		UIUtils.processViews(null, views, handler);

		// Finally, update the changed views.
		for (ViewInfo vi : viewsNeedingSaving) {
			App.getViews().updateView(vi);
		}

		// The shared enums are cleaned too, and each is saved only when something was removed from
		// it.
		for (PropEnum pe : PropertyDef.getEnums()) {
			if (deleteNamedObjectInEnum(type, name, pe)) {
				App.getConfig().updateEnum(pe);
			}
		}
	}
	/**
	 * @return the desktop of the current execution, or null if there is no current execution.
	 */	
	public static Desktop getCurrentDesktop() {
		Execution	currentExecution=Executions.getCurrent();
		return currentExecution!=null?currentExecution.getDesktop():null;
	}
	public static String getBaseURLString(AbstractComponent component) { 
		Desktop desktop=component.getDesktop();
		// Without a desktop the host falls back to localhost.
		String hostname = desktop!=null? desktop.getSession().getServerName():"localhost";
		return buildBaseURLString(hostname);
	}
	public static String getLocalBaseURLString(){
		Pair<String, Integer> pair = App.getConfig().getProtocolAndPort();
		String protocol = pair.getFirst();
		Integer port = pair.getSecond();
		// Always targets localhost with the configured port, whatever the data service setting.
		String url = protocol+"://localhost:"+port+"/surveyor/";
		logger.debug("getLocalBaseURLString URL is " + url);
		return url;
	}

	// The port is left out when the DataService is enabled.
	private static String buildBaseURLString(String hostname) {
		Pair<String, Integer> pair = App.getConfig().getProtocolAndPort();
		String protocol = pair.getFirst();
		Integer port = pair.getSecond();
		String url = "";
		if(App.getConfig().isDataServiceEnabled()) {
			logger.debug("DataService is enabled.");
			url = protocol+"://"+hostname+"/surveyor/";
		} else {
			url = protocol+"://"+hostname+":"+port+"/surveyor/";
		}
		logger.debug("getLocalBaseURLString URL is " + url);
		return url;
	}
	public static void expandAll(Treeitem ti,boolean isOpen)
	{
		if(ti==null)return;
		ti.setOpen(isOpen);
		if(ti.getTreechildren()==null)return;
		for(Component c:ti.getTreechildren().getChildren())
		{
			Treeitem	childTI=(Treeitem)c;
			expandAll(childTI,isOpen);
		}
	}

	/**
	 * Applies the dependent values and disabled fields of the selected option
	 * to the fields in the rows.
	 * @param selected The selected listitem.
	 * @param rows  The Rows object containing the ui fields.
	 * @param editMode  true if launching in edit mode; false if run mode.
	 */
	public static void reactToNewOptionPair(Listitem selected, Rows rows, boolean editMode){
		Pair<Map<String, String>, Collection<String>> optionPair = (Pair<Map<String, String>, Collection<String>>)selected.getValue();
		if(optionPair!=null)
		{
			Map<String, String>	dependentMap = optionPair.getFirst();
			Collection<String> disabledFields = optionPair.getSecond();
			for(Component r:rows.getChildren())
			{
				// Each row is expected to hold a label and its input, so the input is the second
				// child.
				Object component = r.getChildren().get(1); //Columns=2
				if(component instanceof Listbox)
				{
					Listbox lb = (Listbox)component;
					// A listed Listbox is disabled but is not re-enabled here. Input elements
					// below, by contrast, are re-enabled once they are no longer listed.
					if(disabledFields != null && disabledFields.contains(lb.getId()))
					{
						lb.setDisabled(true);
					}
					else if(dependentMap != null)
					{
						String	defaultValue=dependentMap.get(lb.getId());
						if(defaultValue!=null)
						{
							// Dependent values are separated by spaces: "a b c" gives three items
							// with null values, and a is selected. A value made only of spaces
							// splits to nothing and shows the error instead.
							String[] items = defaultValue.split(" ");
							if(items.length>0)
							{
								lb.getItems().clear();
								for (String item : items) {
									Listitem li = new Listitem(item, null);
									lb.appendChild(li);
								}
								lb.setSelectedIndex(0);
							} else {
								Messagebox.show("Missing dependent property values: ", "Datasource Configuration", Messagebox.OK, Messagebox.ERROR);
							}
						}
					}
				}
				else if(component instanceof InputElement)
				{
					InputElement ie = (InputElement)component;
					ie.setDisabled(disabledFields!=null && disabledFields.contains(ie.getId()));
					// Disabled fields are cleared first. In run mode a dependent default is then
					// written even into a disabled field.
					if(ie.isDisabled()){
						ie.setText("");
					}
					// if datasource is being run v. edited then don't set the default values since user 
					// would have set their own values.
					if(!editMode && dependentMap!=null){
						String defaultValue=dependentMap.get(ie.getId());
						if(defaultValue!=null){
							ie.setText(defaultValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the "dependent" and "disabled" attributes into a pair of
	 * dependent values map and disabled field names.
	 * @param extraAttribs the attributes, or null.
	 * @return the pair, or null if extraAttribs is null.
	 */
	public static Pair<Map<String, String>,Collection<String>> parseOptions(Map<String, String> extraAttribs) {
		if(extraAttribs == null) {
			return null;
		}

		// An empty dependent map becomes null, so callers only test for null.
		Map<String, String> dependentMap = StringUtils.parseToMap(extraAttribs.get("dependent"), false);
		if (dependentMap.isEmpty()) {
			dependentMap = null;
		}
		Collection<String> disabledFields = null;
		String disabledStr = extraAttribs.get("disabled");
		if(!StringUtils.isEmpty(disabledStr)) {
			// Names are split on commas without trimming, so "a, b" yields "a" and " b".
			disabledFields = Arrays.asList(disabledStr.split(","));
		}

		return new Pair<Map<String, String>,Collection<String>>(dependentMap, disabledFields);
	}

	/**
	 * Centralized logout method that handles removing event listeners, sending redirect, and invalidating session.
	 * 
	 * For OAuth users, redirects to the authorization server's logout URL.
	 * 
	 * For non-OAuth users, redirects to the local login page.
	 * 
	 * @param self The component to detach from parent (typically the window)
	 */
	public static void logout(Component self) {
		// The steps below are ordered on purpose. The audit record and the logout URL read the
		// user name, session id and session attributes, so they run while the session is still
		// valid. The desktop is cleaned up and the window detached before the session is
		// invalidated, and the redirect is sent last.
		logUserAction("logout");
		String userName = getUserName();
		
		// Extract client IP and session ID for audit logging
		HttpServletRequest request = (HttpServletRequest) Executions.getCurrent().getNativeRequest();
		String clientIP = AuditLogger.getClientIpAddress(request);
		HttpSession session = getHttpSession();
		String sessionId = (session != null) ? session.getId() : null;
		
		// Determine authentication component from session
		boolean isOAuthUser = isOAuthAuthenticated();
		// OAuth users are always logged as SSO. For everyone else the session marker decides, and
		// the default is local.
		AuditLogger.AuditComponent component = isOAuthUser ? 
			AuditLogger.AuditComponent.AUTHENTICATION_SSO : 
			determineAuthComponentFromSession(session);
		
		// Log logout event
		AuditLogger.logSecurityEvent(
			userName != null ? userName : "unknown",
			AuditLogger.AuditAction.LOGOUT,
			clientIP,
			sessionId,
			component,
			"User logout"
		);
		
		// Determine redirect target based on authentication method
		String logoutURI;
		
		if (isOAuthUser) {
			// OAuth user: redirect to the authorization server's logout URL.
			HttpServletResponse response = (HttpServletResponse) Executions.getCurrent().getNativeResponse();
			// The authorization-server URL and its cookies are prepared here, before invalidation,
			// because they read the session.
			logoutURI = buildAuthServerLogoutUrl(request, response, session, new LogoutServlet());
		} else {
			// Non-OAuth user: redirect to the local login page
			logoutURI = "/index.jsp";
		}
		
		Events.removeEventListeners(self.getDesktop());
		
		// Stop ZK desktop pushes.
		self.getDesktop().enableServerPush(false);
		
		self.setParent(null);
		// invalidate system session.
		Sessions.getCurrent().invalidate();
		Executions.sendRedirect(LogoutServlet.normalizeForZkRedirect(request, logoutURI));
	}
	
	/**
	 * Checks if the current user is authenticated via OAuth 2.0.
	 * 
	 * This method examines multiple indicators to determine OAuth authentication:
	 * 1. Session authentication type marker
	 * 2. Presence of OAuth access token in session
	 * 
	 * @return true if the user authenticated via OAuth 2.0, false otherwise
	 */
	public static boolean isOAuthAuthenticated() {
		HttpSession session = getHttpSession();
		if (session == null) {
			return false;
		}
		
		// Check for authentication type marker
		String authType = (String) session.getAttribute("surveyor.auth.type");
		// A marker always wins: any value other than "oauth" means not OAuth, even if a token is
		// present. The token check applies only when no marker is set.
		if (authType != null) {
			return "oauth".equals(authType);
		}
		
		// Fallback: Check for OAuth access token in session
		String accessToken = (String) session.getAttribute("oauth.access_token");
		return accessToken != null && !accessToken.trim().isEmpty();
	}

	/**
	 * Applies authorization-server session heartbeat settings for browser polling.
	 * <p>
	 * A heartbeat interval of {@code 0} stops the timer.
	 *
	 * @param timer ZK timer to configure; safe if {@code null}
	 */
	public static void configureOAuthSessionHeartbeatTimer(Timer timer) {
		if (timer == null) {
			return;
		}
		long heartbeatIntervalMillis = getOAuthSessionHeartbeatIntervalMillis();
		// A value of zero or below stops the timer. This also covers non-OAuth users and disabled
		// status checks, which both yield 0.
		if (heartbeatIntervalMillis <= 0) {
			timer.stop();
			timer.setRunning(false);
			return;
		}
		// Timer delays are ints, so a longer interval is clamped: 3000000000 ms becomes
		// 2147483647.
		timer.setDelay((int) Math.min(Integer.MAX_VALUE, heartbeatIntervalMillis));
		timer.setRepeats(true);
		timer.start();
	}

	/**
	 * Returns the milliseconds between authorization-server session heartbeats for browser polling.
	 *
	 * @return polling interval in milliseconds, or {@code 0} when disabled
	 */
	public static long getOAuthSessionHeartbeatIntervalMillis() {
		if (!isOAuthAuthenticated()) {
			return 0L;
		}
		OAuthConfig oauthConfig = OAuthConfig.getInstance();
		if (oauthConfig == null || !oauthConfig.isEnabled() || !oauthConfig.isSessionStatusCheckEnabled()) {
			return 0L;
		}
		return oauthConfig.getBrowserHeartbeatIntervalMillis();
	}

	/**
	 * Prepares the logout cookies and builds the authorization server logout URL.
	 */
	static String buildAuthServerLogoutUrl(HttpServletRequest request, HttpServletResponse response,
			HttpSession session, LogoutServlet logoutServlet) {
		boolean stopOnBridge = LogoutServlet.shouldStopOnBridgeForSession(session);
		if (stopOnBridge && logoutServlet != null) {
			logoutServlet.requestCrossHostVcmLogout(request, session);
		}
		// When stopping on the bridge the continue cookie carries no target. The logout URL below
		// still receives the target resolved from the session.
		LogoutServlet.writeLogoutContinueCookie(request, response,
				stopOnBridge ? null : LogoutServlet.resolveContinueTargetFromSession(session));
		String continueTarget = LogoutServlet.resolveContinueTargetFromSession(session);
		String logoutUrl = LogoutServlet.buildAuthServerLogoutUrl(request, session, continueTarget, stopOnBridge);
		// The bridge, continue-target and ID token hint cookies are cleared only after the logout
		// URL has been built.
		LogoutServlet.clearVcmLogoutBridgeStateCookies(request, response);
		LogoutServlet.clearUiContinueTargetCookie(request, response);
		LogoutServlet.clearIdTokenHintCookie(request, response);
		return logoutUrl;
	}
	
	/**
	 * Get the HTTP session from the current ZK session.
	 * 
	 * @return the native HttpSession
	 */
	public static HttpSession getHttpSession() {
		return (HttpSession) Sessions.getCurrent().getNativeSession();
	}
	
	/**
	 * @return the login name of the current user, or null if not logged in.
	 */
	public static String getUserName() {
		String ret = null;
		Execution	exec=Executions.getCurrent();
		// Executions will be null when, eg we're doing a view preview.
		if (exec != null) {
			SurveyorUserPrincipal	userP=(SurveyorUserPrincipal)exec.getUserPrincipal();
			if(userP!=null)
			{
				ret = userP.getName();
			}
		}
		return ret;
	}

	/**
	 * Determines if the current user has the specified privilege.
	 * @param priv
	 * @return true if privs say so else false.
	 */
	public static boolean isAllowed(UserPrivileges.Privilege priv)
	{
		Execution	exec=Executions.getCurrent();
		Roles	roles=Roles.getInstance();
		boolean	ret=false;
		if(exec!=null)
		{
			SurveyorUserPrincipal	userP=(SurveyorUserPrincipal)exec.getUserPrincipal();
			if(userP!=null)
			{
				ret=roles.hasPriviledge(userP.getRoles(),priv);
			}
		}		
		return ret;
	}

	/**
	 * Determines if the roles of the current user permit the specified category.
	 * @param name
	 * @return true if privs say so else false.
	 */
	public static boolean isPriviledgeCategory(String name)
	{
		Execution	exec=Executions.getCurrent();
		Roles	roles=Roles.getInstance();
		boolean	ret=false;
		if(exec!=null)
		{
			SurveyorUserPrincipal	userP=(SurveyorUserPrincipal)exec.getUserPrincipal();
			if(userP!=null)
			{
				ret=roles.isPriviledgeCategory(userP.getRoles(),name);
			}
		}		
		return ret;
	}
	
	/**
	 * Determines if the roles of the current user permit the specified view.
	 * @param category
	 * @param view
	 * @return true if privs say so else false.
	 */
	public static boolean isPermittedView(String category, String view)
	{
		Execution	exec=Executions.getCurrent();
		Roles	roles=Roles.getInstance();
		boolean	ret=false;
		if(exec!=null)
		{
			SurveyorUserPrincipal	userP=(SurveyorUserPrincipal)exec.getUserPrincipal();
			if(userP!=null)
			{
				ret=roles.isPriviledgeView(userP.getRoles(),category,view);
			}
		}		
		return ret;
	}
	
	public static Collection<String> getUserRoles()
	{
		Execution	exec=Executions.getCurrent();
		Collection<String> userRoles = new HashSet<String> ();
		if(exec!=null)
		{
			SurveyorUserPrincipal	userP=(SurveyorUserPrincipal)exec.getUserPrincipal();
			if(userP!=null)
			{
				userRoles = userP.getRoles();
			}
		}	 
		else userRoles = null;
		return userRoles;
	}
	
	public static Collection<String> getUserGroups()
	{
		return getUserGroups(getUserName());
	}
	
	public static Collection<String> getUserGroups(String userName)
	{
		Roles	roles=Roles.getInstance();
		// 1. Groups assigned to the user take precedence.
		Collection<String> permittedGroupsNames = roles.getGroupsByUser(userName);
		// Null means the user has no groups of their own. An empty collection is returned as it is
		// and does not fall back to role groups.
		if(permittedGroupsNames==null)
		{
			// 2. Otherwise use the groups of the user's roles.
			Collection<String> userRoles = getUserRoles();
			permittedGroupsNames = roles.getGroupsByRole(userRoles);
		}
		return permittedGroupsNames;
	}
	
	public static String getUserMemberOf(String userName)
	{
		String	memberOfAttr = null;
		Execution	exec=Executions.getCurrent();
		if(exec!=null)
		{
			SurveyorUserPrincipal	userP=(SurveyorUserPrincipal)exec.getUserPrincipal();
			if(userP!=null)
			{
				memberOfAttr = userP.getMemberOfAttr();
			}
		}

		return memberOfAttr;
	}
	
	
	/**
	 * Determine whether "new/edit" buttons, other edit,
	 * and management menu are permitted for the current user   
	 * @param user name
	 * @return boolean
	 */
	public static boolean isAllowedAdminUI(String user)
	{
		Roles roles = Roles.getInstance();
		Collection<UserPrivileges.Privilege> privs = new HashSet<UserPrivileges.Privilege> ();
		Execution   exec = Executions.getCurrent();
		Collection<String> userRoles = new HashSet<String> (); 
		if(exec!=null)
		{
			SurveyorUserPrincipal	userP = (SurveyorUserPrincipal)exec.getUserPrincipal();
			if(userP!=null)
			{
				userRoles = userP.getRoles();
			} 
		}
		
		// Superadmin always passes. Otherwise the user passes if any role grants a privilege other
		// than PUBLISHER_ADMIN, ALL_VIEWS, CHANGE_PASSWORD and PUBLISHER_REPORTS. Roles granting
		// only those, or no privileges at all, fail. Example: ALL_VIEWS plus CHANGE_PASSWORD
		// fails, and adding any other privilege passes.
		if(userRoles.contains("superadmin"))
		{
			return true;
		}

		for(String role:userRoles)
		{
			privs.addAll(roles.getPrivilegeSet(role));
		}

		for(UserPrivileges.Privilege p:privs)
		{
			//if user has only the following set of privs, return false
			//all other combinations of privs should return true
			// 1 - Publisher Admin 
			// 2 - See All Views
			// 3 - Change Password
			// 4 - Publisher Reports
			if((p != UserPrivileges.Privilege.PUBLISHER_ADMIN) && (p != UserPrivileges.Privilege.ALL_VIEWS) && (p != UserPrivileges.Privilege.CHANGE_PASSWORD) &&  (p != UserPrivileges.Privilege.PUBLISHER_REPORTS) ){ 
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determine whether "new/edit" buttons, other edit,
	 * and management menu are permitted for the given roles   
	 * @param userRoles the user's roles
	 * @return boolean
	 */
	public static boolean isAllowedAdminUI(Collection<String> userRoles)
	{
		Roles roles = Roles.getInstance();
		Collection<UserPrivileges.Privilege> privs = new HashSet<UserPrivileges.Privilege> ();

		if(userRoles.contains("superadmin"))
		{
			return true;
		}

		for(String role:userRoles)
		{
			// The __local__ role never contributes privileges here.
			if(role.equals("__local__") ){
				continue;
			}
			privs.addAll(roles.getPrivilegeSet(role));
		}

		for(UserPrivileges.Privilege p:privs)
		{
			//if user has only the following set of privs, return false
			//all other combinations of privs should return true
			// 1 - See All Views
			// 2 - Publisher Admin
			// 3 - Change Password
			// 4 - Publisher Reports
			if((p != UserPrivileges.Privilege.ALL_VIEWS)  && (p != UserPrivileges.Privilege.PUBLISHER_ADMIN) && (p != UserPrivileges.Privilege.CHANGE_PASSWORD) && (p != UserPrivileges.Privilege.PUBLISHER_REPORTS) ){ 
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Adds the following onto the windows onClientInfo event
	 * Will check if the user can view this window.
	 * 
	 * @param window
	 * @param priv
	 */
	public static void addPrivilegeCheck(final Window window,final UserPrivileges.Privilege priv)
	{
		window.addEventListener("onClientInfo", new EventListener(){

			public void onEvent(Event event) throws Exception
			{
				// The check runs on onClientInfo. The close is posted, so it is handled after this
				// listener returns, and the message and audit entry come first.
				if(!isAllowed(priv))
				{
					org.zkoss.zk.ui.event.Events.postEvent("onClose",window,null);
					Messagebox.show("You are not authorized to access "+window.getTitle(),"Authorization Error",Messagebox.OK, Messagebox.ERROR);
					//audit the unauthorized access
					logUserAction(getUserName(), "unauthorized access", "You are not authorized to access "+window.getTitle(), Level.WARN);
				}				
			}
			
		});		
		
	}
	
	/**
	 * Update the children of checkboxes when a parent checkbox is checked or unchecked.
	 * @param item the parent tree item
	 * @param selected true if the parent tree item is selected; false otherwise
	 */
	public static void updateDescendantState(Treeitem item, boolean selected) {
		Treechildren treechildren = item.getTreechildren();
		if (treechildren != null) {
			for(Treeitem childItem:treechildren.getItems()) {
				
				Checkbox	cb=getCheckboxInTreeitem(childItem);

        		if(cb!=null)
        		{
	                	cb.setChecked(selected);
        		}
				
				}
		
			}		
		
	}	
	
	/**
	 * Retrieve checkbox in tree item.
	 * @param item the child tree item
	 * @return the associated checkbox
	 */
	public static Checkbox getCheckboxInTreeitem(Treeitem item) {
		// Top-down crawl to find valid tree cell rather than searching entire tree.
    		Treerow	row=item.getTreerow();
		Checkbox cb=null;
		// Only the first child of the first cell is examined; a checkbox anywhere else is not
		// found.
		Treecell cell = (Treecell)row.getFirstChild();
		if (cell != null) {
			Component cellChild = cell.getFirstChild();
			if (cellChild instanceof Checkbox) {
				cb = (Checkbox)cellChild;
			}
		}

		return cb;
	}
	public static <T> Collection<T> gatherSelectedLeafNodes(Tree tree) {		
		return gatherSelectedNodes(tree,true);
	}
	/**
	 * To gather all checked checkboxes,
	 * return a collection of selected checkbox nodes
	 * @param tree the tree containing the checkboxes
	 * @param onlyLeaves  if true then only return checked leaf nodes.
	 * @return a collection of leafs or checkbox nodes that are checked
	 */
	public static <T> Collection<T> gatherSelectedNodes(Tree tree,boolean onlyLeaves) {		
		Collection<T> leafNodes = new ArrayList<T>();
	
		TreeModel model = tree.getModel();
		Treechildren treechildren = tree.getTreechildren();
		if (treechildren != null) {
			// Only items that exist as components are seen, and each node is the item's value.
			for(Treeitem item:treechildren.getItems()) {
					Checkbox cb = getCheckboxInTreeitem(item);
					if(cb!=null && cb.isChecked()){
						T node=(T)item.getValue();
						if(onlyLeaves) 
						{
							// With onlyLeaves the tree must have a model, because leaf status
							// comes from it.
							if (model.isLeaf(node)) {
								leafNodes.add(node);
							}
						}
						else leafNodes.add(node);
					}
			}		
		}
		return leafNodes;
	}

	/**
	 * Recursively renders all items below the provided <code>Treeitem</code>
	 * and optionally opens them.
	 * @param item the tree item
	 * @param node the value of the tree item
	 * @param open true sets <param>item</param> to open; false otherwise
	 */
	public static <T extends TreeNode<T>>void renderRecursively(Treeitem item, T node, boolean open) {
		// The item is rendered first, so its child items exist before they are walked.
		item.getTree().renderItem(item,node);
		if (open) {
			item.setOpen(true);
		}
		Treechildren treechildren = item.getTreechildren();
		if (treechildren != null && !node.isEmpty()) {
			Iterator<Component> it = treechildren.getChildren().iterator();
			// The i-th child item is paired with the i-th child node, so both must be in the same
			// order.
			for (int i=0; i < treechildren.getChildren().size(); i++) {

				Treeitem currChild = (Treeitem)it.next();
				renderRecursively(currChild, node.get(i), open);
			}
		}
	}

	/**
	 * Recursively renders nodes including optional checkbox (for DnD).
	 * @param tree tree containing the nodes
	 * @param parent parent node
	 */
	public static <T extends TreeNode<T>>void renderRecursively(Tree tree, T parent) {
		if(parent.isLeaf()){
			return;
		}
		Iterator<T> it = parent.iterator();
		
		while(it.hasNext()){

			// Depth-first: each node is rendered before its own children.
			T node = it.next();
			
			tree.renderItemByNode(node);
			renderRecursively(tree, node);
		}
	}
	
	public static void addChangeModifier(HtmlBasedComponent c,String eventName)
	{
		// Textboxes are always marked on onChanging, so eventName is used only for other
		// components.
		if(c instanceof Textbox)
		{
			final Textbox	tb=(Textbox)c;
			tb.setSclass("z-textbox");
			tb.addEventListener("onChanging", new EventListener()
			{
				public void onEvent(Event event) throws Exception
				{					
					tb.setSclass("z-textbox user-changed");
				}
				
			});
		}
		else
		{
			c.addEventListener(eventName,new EventListener()
			{
				public void onEvent(Event event) throws Exception
				{					
					((HtmlBasedComponent)event.getTarget()).setSclass("z-textbox user-changed");
				}
			});
		}		
	}
	/**
	 * Sets the style class to user-unchanged and invalidates the components.
	 * @param components the components to reset.
	 */
	public static void resetChangeModifier(HtmlBasedComponent ...components)
	{
		for(HtmlBasedComponent component:components)
		{
			component.setSclass("user-unchanged z-textbox");			
			// invalidate forces a full redraw, so the class change reaches the browser.
			component.invalidate();
		}	
	}
	
	/**
	 * Selects a new node in the tree.
	 * 
	 * @param newNode node to select.
	 * @param tree tree containing the node.
	 * @return the selected item.
	 */
	public static Treeitem selectNewNode(final Object newNode, final Tree tree) {
		TreeModel treeModel = tree.getModel();
		// The path is rendered first, so the item exists before it is selected.
		Treeitem newItem = tree.renderItemByPath(treeModel.getPath(newNode));
		tree.selectItem(newItem);
		return newItem;
	}
	
	/**
	 * Logs the userAction.
	 * The user name is determined automatically from the runtime context.
	 * Use this when there is no more data available beyond the user action.
	 * @param userAction  user action to log.
	 */
	public static void logUserAction(String userAction) {
		logUserAction(getUserName(), userAction, null, Level.INFO);
	}

	/**
	 * Logs the userAction.
	 * The user name is determined automatically from the runtime context.
	 * Use this when there is additionalInfo as well.
	 * @param userAction  user action to log.
	 * @param additionalInfo  additional info to add to action. Null will cause the additional info to be omitted.
	 */
	public static void logUserAction(String userAction, String additionalInfo)
	{
		logUserAction(getUserName(), userAction, additionalInfo, Level.INFO);
	}
	

	/**
	 * Logs the userAction at INFO level.
	 * @param userName  user name
	 * @param userAction  user action to log.
	 * @param additionalInfo  additional info to add to action. Null will cause the additional info to be omitted.
	 */
	public static void logUserAction(String userName, String userAction, String additionalInfo) {
		logUserAction(userName, userAction, additionalInfo, Level.INFO);
	}
	
	/**
	 * Logs the userAction.
	 * @param userName  user name
	 * @param userAction  user action to log.
	 * @param additionalInfo  additional info to add to action. Null will cause the additional info to be omitted.
	 * @param level Severity level of the audit logging. Nothing is logged if the level is not enabled.
	 */
	public static void logUserAction(String userName, String userAction, String additionalInfo, Level level) {
		if(ZKUtils.userActionsLogger.isEnabledFor(level)) {
			// Example: "User-Action=admin: logout: details". A null user name is written as
			// "null".
			String msg = "User-Action=" + userName + ": " + userAction;
			if (additionalInfo != null) {
				msg += ": " + additionalInfo;
			}
			ZKUtils.userActionsLogger.log(level, msg);
		}
	}

	/**
	 * Convenience method to call Window.doModal() which throws InterruptedException
	 * @param Window w the Window
	 */
	public static void doModal(Window w) throws InterruptedException {
		w.doModal();
	}

	/**
	 * Returns true only if the dialog left a result: "domains" for a domain import or "groups" for
	 * a group import. A dialog closed without either imports nothing.
	 */
	public static boolean importGroups(Window w) throws InterruptedException {
		boolean	groupsImported = false;
		if(w==null) 
		{
			w = (Window) Executions.createComponents("manage_groups_import.zul", null, null);
		} 
		ZKUtils.doModal(w);
		if(w.getAttributes().get("domains") != null) {
			Collection<AnGroup> domains = (Collection<AnGroup>)w.getAttributes().get("domains");
			String resolve = (String)w.getAttributes().get("resolve");
			
			Pair<Collection<AnGroup>, Collection<AnGroup>> results = DomainsImporter.addGroupsToSurveyor(App.getGroups(), domains, resolve);
			Collection<AnGroup> dynamicGroupConflicts = results.getSecond();
			if(!dynamicGroupConflicts.isEmpty()) {
				//Notify users of the failed dynamic group imports.
				Messagebox.show("The following groups could not be imported because there are dynamic groups of the same name.\n" + dynamicGroupConflicts.toString(), 
								"Import Groups", 
								Messagebox.OK, 
								Messagebox.EXCLAMATION);
			}
			
			groupsImported = true;
		} else if(w.getAttribute("groups") != null) {
			Collection<AnGroup> groupsToImport = (Collection<AnGroup>)w.getAttribute("groups");
			Collection<AnGroup> orphansToImport = (Collection<AnGroup>)w.getAttribute("orphans");
			// On the groups path replace-children, overwrite and replace-all must all be set,
			// because they are unboxed.
			boolean	replaceChildren = (Boolean) w.getAttributes().get("replace-children");
			boolean	overwrite = (Boolean) w.getAttributes().get("overwrite");
			boolean	replaceAll = (Boolean) w.getAttributes().get("replace-all");
			// This deletes every existing group before anything is imported.
			if(replaceAll) {
				App.getGroups().deleteAllGroups();
			}
			GroupExportImport importer = new GroupExportImport();
			AnGroup rootGroup = App.getGroups().getRootGroup();
			
			GroupResults groupResults = (GroupResults)w.getAttribute("group-results");
			// Meta groups in the results switch to populateAll. Otherwise groups and then orphans
			// are added under the root group.
			if(groupResults!=null && !groupResults.getMetaGroups().isEmpty()){
				importer.populateAll(App.getGroups(),groupResults,overwrite);
			}
			else{
				importer.populate(App.getGroups(), groupsToImport, rootGroup, overwrite, replaceChildren);
				importer.populate(App.getGroups(), orphansToImport, rootGroup, overwrite, replaceChildren);
			}
			
			groupsImported = true;
		}		
		
		// Log when some groups were imported
		if (groupsImported) {
			ZKUtils.logUserAction("import groups");
		}
		return groupsImported;
	}

	public static MessageboxDlg buildMessageboxDlg(String message,
			String title, final Messagebox.Button[] buttons, String icon) {
		String labels[] = new String[buttons.length];
		for(int i=0; i < buttons.length; i++) {
			labels[i] = buttons[i].toString();
		}
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("message", message);
		params.put("title", title);
		params.put("icon", icon);
		
		final String zulURI = Messagebox.getTemplate();
		MessageboxDlg dlg = (MessageboxDlg)Executions.createComponents(zulURI, null, params);
		dlg.setButtons(buttons, null); //set buttons to show
		return dlg;
	}

	public static Messagebox.Button showDialog(MessageboxDlg dlg) throws InterruptedException {
		try {
			dlg.doModal();
		} catch(Throwable ex) {
			// On any failure the dialog is detached so it does not stay on the desktop.
			// InterruptedException is rethrown as it is, and anything else is wrapped in a
			// UiException.
			try {
				dlg.detach();
			} catch (Throwable ex2) {
				logger.warn("Failed to detach when recovering from an error", ex2);
			}
			if (ex instanceof InterruptedException) {
				throw (InterruptedException) ex;
			}
			throw UiException.Aide.wrap(ex);
		}
		return dlg.getResult();
	}
	public static void createIconWithHtmlTooltip(String imageSrc,String html,AbstractComponent parent)
	{
			Image	infoI=new Image(imageSrc);
			infoI.setParent(parent);
			//A popup is used as the tooltip so that the HTML content is rendered.
			Popup	popup=new Popup();
			popup.setWidth("400px");
			popup.setStyle("background-color:lightyellow");
			new Html(html).setParent(popup); 
			popup.setParent(parent);
			infoI.setTooltip(popup);
	}
	public static boolean isCancelled(Window w, String keyAttr) {
		// The dialog marks completion by setting keyAttr, so its absence means cancel.
		return !w.getAttributes().containsKey(keyAttr);
	}

	public static void buildLibraryViewer(SurveyorLibrary library) throws InterruptedException {
		if (library.getType() == SurveyorLibrary.LibraryType.script) {
			buildGroovyEditor(library.getCode(), true, true);
		} else {
			final Map<String, Object> args = new HashMap<>();
			args.put("text", library.getCode());
			final Window w = (Window)Executions.createComponents("code_viewer.zul", null, args);
			ZKUtils.doModal(w);
		}
	}

	public static String buildGroovyEditor(String content, boolean readOnly, boolean validate) throws InterruptedException {
		final Map<String, Object>	args=new HashMap<String, Object>();
		args.put("text", content);
		args.put("readOnly", readOnly);
		args.put("validate", validate);
		final Window	w=(Window)Executions.createComponents("groovy_code_editor.zul",null, args);
		ZKUtils.doModal(w);   
		// Returns the dialog's text attribute, or null if the dialog closed without setting it.
		return ((String)w.getAttributes().get("text"));
	}
	public static String buildTextEditor(String content) throws InterruptedException {
		final Map<String, Object>	args=new HashMap<String, Object>();
		args.put("text", content);
		final Window	w=(Window)Executions.createComponents("rich_text_editor.zul",null, args);
		ZKUtils.doModal(w);   
		return ((String)w.getAttributes().get("text"));
	}
	public static String buildSQLEditor(String content) throws InterruptedException {
		final Map<String, Object>	args=new HashMap<String, Object>();
		args.put("text", content);
		final Window	w=(Window)Executions.createComponents("sql_editor.zul",null, args);
		ZKUtils.doModal(w);   
		return ((String)w.getAttributes().get("text"));
	}
	public static String buildRawTextEditor(String content,boolean readOnly) throws InterruptedException {
		final Map<String, Object>	args=new HashMap<String, Object>();
		args.put("text", content);
		args.put("readOnly", readOnly);
		final Window	w=(Window)Executions.createComponents("raw_text_editor.zul",null, args);
		ZKUtils.doModal(w);   
		return ((String)w.getAttributes().get("text"));
	}
	/*
	 * Returns the window size as an int.
	 * @param sizeStr  A string such as 400px.
	 * @return An int equivalent to 400.
	 */
	public static int sizeStringToNumber(String sizeStr) {
		// The last two characters are taken as the unit. "400px" gives 400, and "12.7px" gives 12
		// because the double is truncated. Strings shorter than two characters throw.
		String numericPart = sizeStr.substring(0, sizeStr.length() - 2); //remove the unit 'px'
		return (int) Double.parseDouble(numericPart);
	}


	public static Button createMinimizedIcon(final Window w) {
		String iconStr = "Window 48 n p.png"; //default icon
		String title = w.getTitle();

		// Fixed titles are matched ignoring case, but the prefix checks below are case-sensitive.
		if (title.equalsIgnoreCase("edit datasources")) {
			iconStr = "View Database 48 n p.png";
		} else if (title.equalsIgnoreCase("edit libraries")) {
			iconStr = "Script 48 n p.png";
		} else if (title.equalsIgnoreCase("edit spreadsheets")) {
			iconStr = "Insert Table 48 n p.png";
		} else if (title.equalsIgnoreCase("edit views")) {
			iconStr = "Edit 48 n p.png";
		} else if (title.equalsIgnoreCase("users and roles")) {
			iconStr = "User Group 1 48 n p.png";
		} else if (title.equalsIgnoreCase("edit modules")) {
			iconStr = "Books 48 n p.png";
		} else if (title.equalsIgnoreCase("edit jobs")) {
			iconStr = "In-Tray Full 48 n p.png";
		} else if (title.equalsIgnoreCase("edit groups")) {
			iconStr = "Folders 48 n p.png";
		} else if (title.equalsIgnoreCase("edit pick lists")) {
			iconStr = "Numbered List 48 n p.png";
		} else if (title.equalsIgnoreCase("edit intervals")) {
			iconStr = "Make Same Width 48 n p.png";
		} else if (title.startsWith("Preview")) {
			iconStr = "Report - Histogram LS 48 n p.png";
			
			// For previews the title is extended with the launch context, so both the label and
			// the tooltip show it.
			if (w.getAttribute("evalContext") != null) {
				title = buildTooltipStr(w, title);
			}
		} else if (title.startsWith("Query Datasource")) {
			iconStr = "Database Check Out 48 n p.png";
		} else if (title.startsWith("Edit Schedules")) {
			iconStr = "Appointment 48 n p.png";
		} else if (title.startsWith("Failed Emails")) {
			iconStr = "Emails 48 n p.png";
		} 

		iconStr = "/images/"+iconStr;
		Button b = new Button(title, iconStr);
		b.setStyle("font-size:10px");
		
		//trim the title if necessary
		if (title.length() > ICON_MAX_CHARS) {
			b.setLabel(title.substring(0, 10).trim()+"...");
		}

		b.setWidth(ICON_WIDTH +"px");
		b.setHeight("75px");
		b.setOrient("vertical");
		b.setTooltiptext(title);
		b.addEventListener("onClick", new EventListener() {

			public void onEvent(Event event) throws Exception {
				w.setMinimized(false);
			}
		});
		return b;
	}

	public static String buildTooltipStr(final Window w, String title) {
		// The window must carry an evalContext map, and any interval in it must be an
		// IntervalDefinition. Example result: "Preview X. Object:db1. Group:web".
		Map<String, Object> evalContext = (Map<String, Object>) w.getAttribute("evalContext");
		if (evalContext.get("object") != null && !evalContext.get("object").toString().isEmpty()) {
			title += ". Object:" + evalContext.get("object");
		}
		if (evalContext.get("group") != null && !evalContext.get("group").toString().isEmpty()) {
			title += ". Group:" + evalContext.get("group");
		}
		if (evalContext.get("interval") != null && !evalContext.get("interval").toString().isEmpty()) {
			title += ". Interval:" + ((IntervalDefinition)evalContext.get("interval")).getName();
		}
		if (evalContext.get("metric") != null && !evalContext.get("metric").toString().isEmpty()) {
			title += ". Metric:" + evalContext.get("metric");
		}
		return title;
	}
	public static void setPlainTextContent(Textbox tb,String str)
	{
		tb.setStyle("font-size:smaller");
		tb.setHflex("true");
		tb.setMultiline(true);
		int newlineCount=org.apache.commons.lang.StringUtils.countMatches(str, "\n");
		// Rows follow the newline count, capped at 6: 3 newlines give 3 rows and 10 give 6.
		// Internet Explorer gets one more row, and text without newlines gets 1 row elsewhere.
		if(newlineCount>6)newlineCount=6;
		if(Executions.getCurrent().isExplorer())
		{
			tb.setRows(newlineCount+1);
		}
		else if(newlineCount>0)
		{
			tb.setRows(newlineCount);
		}
		else tb.setRows(1);
	
		tb.setValue(str);
	}

	public static Map<String, String[]> getQueryParamsFromLaunchRequest(Event e) {
		// The event must be a ForwardEvent. Returns null when the data is not a string, the URL
		// has no query, or the URL cannot be parsed.
		final Object data = ((ForwardEvent)e).getOrigin().getData();
		Map<String, String[]> queryParams = null;
		if(data instanceof String) {
			URL viewURL;
			try {
				viewURL = new URL((String)data);
				String queryStr = viewURL.getQuery();
				if(queryStr!=null) {
					queryParams = HttpUtils.parseQueryString(queryStr);
				}
			} catch (MalformedURLException e1) { 
				logger.error("Unable to parse view URL", e1);
			}
		}

		return queryParams;
	}

	public static void loadRequestedView(final Map<String, String[]> queryParams, LaunchAction action) throws InterruptedException {
			try {
			// queryParams must not be null. Only the first value of each parameter is kept, and
			// parameters with no value are dropped.
			Map<String, String> params = new HashMap<String, String>(queryParams.size());
			for(Map.Entry<String, String[]> entry: queryParams.entrySet()) {
				if(entry.getValue().length > 0) {
					// use only the first val in each case
					params.put(entry.getKey(), entry.getValue()[0]);
				}
			}

			ViewExportImport.migrateLaunchInContextParams(params);
			logger.debug("Launching view with params: {}", SafeLogUtils.describeKeys(params));

			// run, maximize, category and view are removed so that only view inputs remain. A
			// missing run or maximize means false.
			boolean run = Boolean.valueOf(params.remove("run"));
			boolean maximize = Boolean.valueOf(params.remove("maximize"));
			final String categoryName = params.remove("category");
			final String viewName = params.remove("view");

			final ViewInfo viewInContext = App.getViews().getView(categoryName, viewName);
			if(viewInContext==null) {
				logger.error("ERROR - The view '" + categoryName +  "/" + viewName + "' cannot be found.");
				Messagebox.show("The view '" + categoryName + "/" + viewName + "' cannot be found.",
						"View Cannot Be Found", Messagebox.OK, Messagebox.EXCLAMATION);
			} else if (!viewInContext.isEnabled()) {
				logger.error("ERROR - The view '" + categoryName + "/" + viewName + "' is disabled and cannot be shown.");
				Messagebox.show("The view '" + categoryName + "/" + viewName + "' is disabled and cannot be shown.", 
						"View Disabled", Messagebox.OK, Messagebox.EXCLAMATION);
			} else {

				final Map<String, Object> userInputs = ServletUtils.buildEvalContext(viewInContext.getRequiredProperties(), params);
				action.launch(viewInContext, categoryName, userInputs, run, 
						maximize);
			}
		} catch(SuspendNotAllowedException ex) {
			logger.error("ERROR - Unable to load the requested view: " + ex.getMessage());
		}
	}

	public static int selectItemWithValue(Listbox box, Object value) {
		List<Listitem> children = box.getItems();
		// value must not be null. The first matching item is selected and its index returned;
		// otherwise -1 is returned and the selection is left unchanged.
		for(int i=0; i < box.getItemCount(); i++) {
			if(value.equals(children.get(i).getValue())) {
				box.setSelectedIndex(i);
				return i;
			}
		}

		return -1;
	}

	/**
	 * Retrieve all objects for the given type which the specified user is allowed to see.
	 * 
	 * @param user is the name of the user to check against.
	 * @param type is the object type to be queried.
	 * @return a Collection of AnObjects
	 */
	public static Collection<AnObject> getPermittedObjects(String user, ObjectType type)
	{
		// A null user, or a user with no group list, sees every included object. A non-null but
		// empty list leaves nothing visible, because retainAll with an empty set clears ret.
		// Groups that cannot be found, or are UnavailableAnGroup, contribute nothing.
		Collection<AnObject> ret = DataUtils.getIncludedObjects(type);
		Roles roles = Roles.getInstance();

		// We get the legally permitted group names first...
		Collection<String> permittedGroupNames = (user != null)? roles.getGroupsByUser(user): null;

		if(permittedGroupNames!=null)//if null all objects ret are visible.
		{
			Collection<AnObject> objs = new HashSet<AnObject>();
			// Add all the expanded children of the permitted groups to get the list of all objects the user can view...
			for(String groupName:permittedGroupNames)
			{
				AnGroup g = (AnGroup)App.getGroups().getGroupByName(groupName);
				if(g!=null && !(g instanceof UnavailableAnGroup))
				{
					objs.addAll(g.getDescendants(type, true, true));
				}
			}
			// ...then retain only those objects which are allowed as well as included (retainAll).
			ret.retainAll(objs);
		}
		return ret;
	}

	public static String getRptNavQueryStringByUser(String userName)
	{
		String dirPath = null;

		if (null != userName)
		{
			dirPath = Roles.getInstance().getDirectoryPathByUser(userName);
		}

		// Returns an empty string, not null, when the user has no directory; otherwise "?home="
		// followed by the URL-encoded path.
		String queryString = "";
		if (null != dirPath)
		{
			String encodedDirPath;
			try
			{
				encodedDirPath = URLEncoder.encode(dirPath, "UTF-8");
			}
			catch (UnsupportedEncodingException uee)
			{
				logger.warn("Unsupported encoding exception: " + uee);
				// Java requires UTF-8 support, so this fallback to the raw path is not reached in
				// practice.
				encodedDirPath = dirPath;
			}
			queryString = "?home=" + encodedDirPath;
		}

		return queryString;
	}

	public static String getDashboardURLPath(String userName)
	{
		String homeDirPath = null;

		if (null != userName)
		{
			homeDirPath = Roles.getInstance().getDirectoryPathByUser(userName);
		}

		String urlPath = null;
		// Returns null unless the user has a home directory containing index.html.
		if (null != homeDirPath)
		{
			String fileSeparator = System.getProperty("file.separator");

			// A leading separator is added so the path joins cleanly. Example on a system using /:
			// a home of team gives /reports/team/index.html, provided that file exists under
			// webapps/surveyor/reports in the working directory.
			if (false == homeDirPath.isEmpty() && false == homeDirPath.startsWith(fileSeparator))
			{
				homeDirPath = fileSeparator + homeDirPath;
			}

			String reportsPath = fileSeparator + "webapps" + fileSeparator + "surveyor" + fileSeparator + "reports";
			String reportsDirectory = getServerRootDirectory() + reportsPath;
			String homeDirectory = reportsDirectory + homeDirPath;

			logger.trace("reportsDirectory: " + reportsDirectory);
			logger.trace("   homeDirectory: " + homeDirectory);

			if (fileExists(homeDirectory + fileSeparator + "index.html"))
			{
				urlPath = "/reports" + homeDirPath.replace(fileSeparator, "/") + "/index.html";
				logger.trace("    indexHtmlUrl: " + urlPath);
			}
		}

		return urlPath;
	}

	/**
	 * Get the server's root directory.
	 * @return the canonical path of the working directory, or an empty string if it cannot be determined.
	 */
	private static String getServerRootDirectory(){
		String serverRootDirectory = "";

		try
		{
			serverRootDirectory = new File(".").getCanonicalPath();
		}
		catch (IOException e)
		{
			// On failure the empty string makes the reports path start at the filesystem root.
			logger.error("Unable to determine server root directory.");
		}

		return serverRootDirectory;
	}

	/**
	  * Indicates whether the specified file exists, based on the specified full file name path.
	  * 
	  * @param String fullFileNamePath, i.e.:  fileSeparator + "webapps" + fileSeparator + "surveyor" + fileSeparator + "reports" + fileSeparator + fileName
	  * @return Returns true if the specified file exists; returns false if the specified file does not exist.
	  */
 	private static boolean fileExists(String fullFileNamePath)
 	{
		boolean exists = false;

		try
		{
			Path path = Paths.get(fullFileNamePath);
			exists = Files.exists(path);
		}
		catch (InvalidPathException e)
		{
			// exists remains false
		}

		return exists;
	}
 	
 	/**
 	 * Determines authentication component from session attributes.
 	 * Checks for auth type attribute, falls back to local authentication.
 	 * 
 	 * @param session HttpSession to analyze
 	 * @return AuditComponent enum value for the authentication method
 	 */
 	private static AuditLogger.AuditComponent determineAuthComponentFromSession(HttpSession session) {
 		// Any failure reading the session, such as one already invalidated, falls back to local,
 		// and so does an unknown marker.
 		try {
 			if (session != null) {
 				// Check for authentication type attribute marker
 				String authType = (String) session.getAttribute("surveyor.auth.type");
 				if ("oauth".equals(authType)) {
 					return AuditLogger.AuditComponent.AUTHENTICATION_SSO;
 				} else if ("ldap".equals(authType)) {
 					return AuditLogger.AuditComponent.AUTHENTICATION_LDAP;
 				} else if ("local".equals(authType)) {
 					return AuditLogger.AuditComponent.AUTHENTICATION_LOCAL;
 				}
 			}
 			// No session or no known auth type marker - assume local
 			return AuditLogger.AuditComponent.AUTHENTICATION_LOCAL;
 		} catch (Exception e) {
 			// Unable to determine session state - assume local
 			return AuditLogger.AuditComponent.AUTHENTICATION_LOCAL;
 		}
 	}
 }
