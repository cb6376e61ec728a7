/*
 * Fetches one metric for the child instances of an object over an interval and returns it as data
 * or, on request, as a single series. evaluateEx checks the license and the interval length, then
 * resolves the wanted instance names from the "instance" property according to the format. Next it
 * discovers the instances that exist through App.getData().getChildObjects, and getInstanceData
 * matches the names against them before querying the data. possibleValues and unique are shared by
 * evaluateEx, getInstanceData, setPossibleValues and getRuntimeRequirements, and they keep their
 * contents between calls. When the first instance value is DISCOVER, the discovered names are
 * published as the property's options and InstanceRequiredException is thrown.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.InstanceRequiredException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.licensing.LicenseCapability;
import com.sl.surveyor.licensing.LicenseExecutionAuthorization;
import com.sl.surveyor.licensing.ViewCapabilityPolicy;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Represents a function to get the metric data of the instances of an object.
 */
public class GetInstanceDataFunction extends SimpleDataFunction
{
	private static final Logger logger = Logger.getLogger(GetInstanceDataFunction.class.getName());
	public static final String TO_SERIES = "toseries";
	public static final String INSTANCE = "instance";
	public static final String INSTANCE_METRIC = "instance-metric";
	public static final String FORMAT = "format";
	public static final String FORMAT_RAW = "raw";
	public static final String FORMAT_SIMPLE = "simple";
	public static final String[] FORMAT_ALL = { FORMAT_RAW, FORMAT_SIMPLE };

	public static final String DISCOVERY="discovery";

	/**
	 * Marker value for the instance property: evaluation still runs, then publishes possibleValues
	 * as the options and throws InstanceRequiredException instead of returning data.
	 */
	public static final String DISCOVER="<discover>";

	/**
	 * Discovered instance names, each paired with its discovery position; getInstanceData matches
	 * patterns against it and getRuntimeRequirements offers it as options.
	 */
	private Set<IndexedString> possibleValues;
	/**
	 * Names already added to possibleValues during iterated discovery, so a name found again in a
	 * later iteration is not added twice under a different position.
	 */
	private Set<String> unique;

	public GetInstanceDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef)
	{
		super(inputs, props, functionDef);
		possibleValues = new TreeSet<IndexedString>();
		unique=new HashSet<String>();
	}

	public Data evaluateEx(Map context) throws EvaluationException
	{
        //every function has to check that it may be executed under the current license
        ViewCapabilityPolicy.requireFunctionExecution(this, context);
        LicenseExecutionAuthorization.requireCurrentCapability(LicenseCapability.VIEW_EXECUTE);

		refreshTopLevelObjects();
		Data result = null;
		Interval _interval = getPropInterval("interval", "baseDate", context);

		Integer limit=getPropInteger("maxdays",context);
		if(limit!=null)
		{
			// The limit is in days and is converted to milliseconds: maxdays 7 gives 604800000,
			// and an interval longer than that is rejected, while one exactly that long passes.
			long length=86400000L*limit.longValue();
			if(_interval.getEnd().getTime()-_interval.getStart().getTime()>length)
			{
				throw new EvaluationException(this,"Selected Interval ("+this.getId()+") is too large!  Should be no more than "+limit+" day(s).");
			}
		}
		AnObject _object = getPropAnObject("object", context);
		Metric _instanceMetric = getPropMetric(INSTANCE_METRIC, context);
		String _format = getPropString(FORMAT, context);
		String _discovery = getPropString(DISCOVERY, context);
		Boolean _allowEmpty=getPropBoolean("allow-empty",context);
		List<String> _instances;
		boolean isRegex = false;

		Object instvals = getPropObject(INSTANCE, context);
		// In simple format a String is split on commas and treated as patterns, an AnObject
		// contributes its exact name, and anything else must be a String[] of exact names with no
		// pattern matching.
		if ( _format.equalsIgnoreCase(FORMAT_SIMPLE) )
		{
			if ( instvals instanceof String )
			{
				//unescape backslash-escaped commas and drop the whitespace following them
				instvals = ((String)instvals).replaceAll("[\\\\],[\\s]*", ",");
				if ( ((String)instvals).contains(",") )
					_instances = Arrays.asList( ((String)instvals).split(",") );
				else _instances = Arrays.asList( new String[]{(String)instvals} );
				isRegex = true;
			}

			else if ( instvals instanceof AnObject )
				_instances = Arrays.asList( new String[]{((AnObject)instvals).getName()} );

			else _instances = Arrays.asList( (String[])instvals );
		}

		else
		{
			// Any other format requires a String, whose entries are also treated as patterns.
			_instances = Arrays.asList( StringUtils.parseNamedList( (String)instvals ) );
			isRegex = true;
		}

		boolean instancesIsIterator = false;
		// The raw, unresolved property value is checked: the literal "$iterator" skips discovery
		// and pattern matching, and the names are passed to the query as given.
		String hcInstances = (String) this.getPropertyValue("instance");

		if ( hcInstances != null && hcInstances.equals("$iterator") )
		{
			instancesIsIterator = true;
		}

		// The metric path is split at its last '/', so "Disk/Busy" gives type "Disk" and metric
		// "Busy"; the path must contain a '/' or substring throws.
		String path=_instanceMetric.getPath();
		int index=path.lastIndexOf('/');
//TODO - use AnObjectPath instead of this
		String _type=path.substring(0,index);
		String _metric=path.substring(index+1);

		//this is where we find the set of available instances.  This is done simply for validation.
		if (!instancesIsIterator)
		{

			try
			{
				if ( logger.isDebugEnabled() )
				{
					logger.debug("----DISCOVERING object="+_object+", type="+_type+", interval="+_interval);
				}


				List<AnObject> discoveredInstances;
				try
				{
					discoveredInstances = App.getData().getChildObjects(_object, new ObjectType(_type, null), _interval,_discovery, getQueryProps(context));
					logger.debug("discovered "+discoveredInstances);
				}
				catch (InterruptedException ie)
				{
					throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);
				}
				catch ( Exception e )
				{
					logger.trace("", e);
					throw new EvaluationException(this, "No Instances found for "+_object+" in interval "+_interval);
				}


				AnObject hcObject = (AnObject) this.getPropertyValue("object");
				IntervalDefinition hcInterval = (IntervalDefinition) this.getPropertyValue("interval");
				// Accumulating branch: simple format, the object or the interval is iterating, and
				// the instance is unset or DISCOVER, so names from every iteration are merged into
				// one option set.
				if (
					_format.equalsIgnoreCase(FORMAT_SIMPLE) &&
					(
						(hcObject != null && hcObject.getName().equals("$iterator")) ||
						(hcInterval != null && hcInterval.isIterator())
					) &&
					(hcInstances == null || hcInstances.equals(DISCOVER))
				)
				{

					Integer iteration = (Integer)context.get("iteration");
					// Only the first iteration (or a missing counter) starts the set afresh; later
					// iterations add to it.
					if ( iteration == null || iteration == 0 )
					{
						logger.debug("possibleValues=new TreeSet();");
						possibleValues = new TreeSet<IndexedString>();
						unique=new HashSet<String>();
					}

					// Positions continue from the current size: with 3 names stored, the next
					// discovered names get 3, 4 and so on, and a duplicate still uses up its
					// position.
					int i = possibleValues.size();
					Iterator it = discoveredInstances.iterator();
					while (it.hasNext())
					{
						String s = ((AnObject)it.next()).getName();
						if(!unique.contains(s))
						{
							unique.add(s);
							possibleValues.add( new IndexedString(s,i) );
						}
						i++;
					}
				}
				else
				{
					// Otherwise the set is rebuilt on every call; this local unique hides the
					// field, so the field is left untouched.
					possibleValues = new TreeSet<IndexedString>();
					logger.debug("possibleValues=new TreeSet<IndexedString>();");
					int i = 0;
					Set<String> unique=new HashSet<String>();
					Iterator it = discoveredInstances.iterator();
					while (it.hasNext())
					{
						String s = ((AnObject)it.next()).getName();
						if(!unique.contains(s))
						{
							unique.add(s);
							possibleValues.add( new IndexedString(s,i) );
						}
						i++;
					}
				}

			}
			catch ( Exception e )
			{
				logger.warn(e.getMessage());
				logger.debug("", e);
				throw new EvaluationException(this, e.getMessage());
			}
		}

		String firstVal = "";
		if ( _instances != null && _instances.size() > 0 )
			firstVal = _instances.get(0);

		// The list is resolved again when the raw property is unset or its first value is
		// "$iterator"; a lone DISCOVER in either form becomes an empty list, so nothing is
		// selected.
		if ( hcInstances == null || firstVal.equals("$iterator") )
		{
			PropertyDef instancesPropDef = props.get(INSTANCE);
			if ( instancesPropDef.getType() == PropertyDef.TYPE_OPTIONS )
			{
				_instances = new ArrayList<String>();
				if ( instvals instanceof String[] )
				{
					String[] itvals = (String[])instvals;
					if ( itvals.length != 1 || !itvals[0].equals(DISCOVER) )
					{
						for ( int i = 0; i < itvals.length; i++ )
							_instances.add( itvals[i] );
					}
				}
				else if ( instvals instanceof String )
				{
					_instances = Arrays.asList( StringUtils.parseNamedList( (String)instvals ) );
				}
			}
			else
			{
				if ( ((String) instvals).equals(DISCOVER) )
					_instances = new ArrayList<String>();
				else _instances = Arrays.asList( StringUtils.parseNamedList( (String)instvals ) );
			}
		}

		try
		{
			result=getInstanceData(_instances,instancesIsIterator,getPropBoolean(TO_SERIES,context),_interval, _object, _type, _metric, getQueryProps(context), isRegex);
			// An optional metric-name replaces the metric on the returned data.
			String _mname=getPropString("metric-name",context);
			if(_mname!=null)
			{
				Metric m=new Metric(_mname);
				result.setMetric(m);
			}
		}
		catch(Exception e)
		{
			logger.warn(e.getMessage());
			logger.debug("", e);
			throw new EvaluationException(this, e.getMessage());
		}

		// Data is fetched before this check, so the discovery request also confirms that the query
		// works before the options are published.
		if ( firstVal.equalsIgnoreCase(DISCOVER) )
		{
			props.get(INSTANCE).setOptions(possibleValues);
			throw new InstanceRequiredException(this);
		}

		// Empty results are an error unless allow-empty is set; naming the requested instances in
		// the message distinguishes a failed match from a request that selected nothing.
		if(!_allowEmpty && (result==null || (result!=null && ! result.hasData())))
		{
			if(firstVal.length()>0)
			{
				throw new EvaluationException(this,"No instance matches "+_instances);
			}
			else
			{
				throw new NoMatchingDataException(this);
			}

		}

		return result;
	}

	public String getName()
	{
		return "get-instance-data";
	}

	/**
	 * With no metric known yet, any of the three shapes may result; otherwise it is the metric's
	 * own type, or Series when toseries is set.
	 */
	public Collection<? extends Class<? extends Data>> getResultType()
	{
// TODO add general support for Unavailable in inputs
		Metric metric=(Metric)getPropertyValue(INSTANCE_METRIC);
		if(metric==null || metric instanceof Unavailable)
		{
			return Arrays.asList(new Class[]
				{
					SeriesArray.class,
					Series.class,
					TableData.class
				});
		}
		else
		{
			Class<? extends Data> metricType = metric.getDataType();
			Boolean toSeries=(Boolean)getPropertyValue(TO_SERIES);
			if(toSeries!=null && toSeries)
			{
				metricType=Series.class;
			}
			return Collections.singleton(metricType);
		}
	}

	/**
	 * Top-level objects are refreshed before the base validation, then instance may iterate over
	 * strings and object over AnObjects.
	 */
	protected void validateProperties(Map< Function, Collection<ValidationMessage>> results,Deque<Function> ancestry)
	{
		refreshTopLevelObjects();
		super.validateProperties(results, ancestry);
		checkForStringIterator(results,INSTANCE);
		checkForAnObjectIterator(results,"object");
	}

	/**
	 * The instance property is expected to loop over "instances", and object is removed from the
	 * expected loop-overs.
	 */
	protected Map< String, Collection<String>> getLoopOversExpected()
	{
		Map< String, Collection<String>> expected=super.getLoopOversExpected();
		populateLoopOver(expected,INSTANCE,"instances");
		expected.remove("object");
		return expected;
	}


	/**
	 * With pattern names and no iterator, each name is matched against possibleValues; otherwise
	 * the names are queried exactly as given.
	 */
	private Data getInstanceData(List<String> insts, boolean instancesIsIterator, Boolean toseries, Interval ivl, AnObject parent, String instanceType, String instanceMetric, SortedMap<String,Object> queryProps, boolean isRegex) throws EvaluationException
	{
		Data ret = null;

		if ( logger.isDebugEnabled() )
		{
			logger.debug("-------------getInstanceData---------------");
			logger.debug("insts="+insts);
			logger.debug("ivl="+ivl);
			logger.debug("instanceType="+instanceType);
			logger.debug("instanceMetric="+instanceMetric);
			logger.debug("object="+parent);
		}

		List<String> getList = null;
		if ( isRegex && !instancesIsIterator )
		{
			getList = new ArrayList<String>();

			for ( String instance : insts )
			{
				// "*" becomes ".*" and round or square brackets are escaped, so "c(1)*" becomes
				// "c\(1\).*"; other regex characters keep their meaning, the whole name must match
				// regardless of case, and a name matched by two patterns is added twice.
				String insttest = instance.replaceAll("\\*", ".*");
				insttest = insttest.replaceAll("([\\(\\)\\[\\]])", "\\\\$1");
				Pattern p = Pattern.compile(insttest,Pattern.CASE_INSENSITIVE);
				Iterator it = possibleValues.iterator();
				while (it.hasNext())
				{
					IndexedString poss = (IndexedString)it.next();
					if ( p.matcher( poss.toString().toLowerCase() ).matches() )
						getList.add( poss.toString() );
				}
			}
		}
		else getList = new ArrayList(insts);
		// An empty list is still passed to the data query.
		if(getList.isEmpty())
		{
			logger.info("Get instance request matched no entries.");
		}

		try
		{
			ret = App.getData().getInstanceData(parent, new ObjectType(instanceType, null), instanceMetric, ivl,getList, queryProps);

			// The data is assumed to be a SeriesArray after non-business days are skipped;
			// toseries returns its first series, or an empty Series that carries the array's name
			// and attributes.
			SeriesArray sa=(SeriesArray)skipNonBusinessDays(ret);
			//If requested, return first series in SA instead
			if(toseries)
			{
				if(sa.getSize()>=1)
				{
					ret=sa.getSeries(0);
				}
				else
				{
					ret=new Series(sa.getName());
					ret.setAttributes(sa);
				}
			}

		}
		catch (Exception e)
		{
			logger.warn(e.getMessage());
			logger.debug("", e);
			throw new EvaluationException(this, e.getMessage());
		}


		return ret;
    }

	public void setPossibleValues(Set _values)
	{
		// Replaces the set with a sorted copy and leaves unique unchanged, so later iterated
		// discovery may still add these names again.
		possibleValues = new TreeSet(_values);
	}


	public Set<PropertyDef> getRuntimeRequirements(Map<String,Object> context)
	{
		refreshTopLevelObjects();
		Set<PropertyDef> ret = super.getRuntimeRequirements(context);
		PropertyDef pd = props.get(INSTANCE);
		// Only an instance property that is still required at runtime is adjusted: simple format
		// sets a type that depends on toseries, and any other format sets type 0.
		if ( ret.contains(pd) )
		{
			if ( getPropertyValue(FORMAT).equals(FORMAT_SIMPLE) )
			{
				if ( ((Boolean) getPropertyValue(TO_SERIES) ).booleanValue() )
					pd.setType(13);
				else pd.setType(14);

				// Before anything has been discovered, the only option is DISCOVER, which makes
				// the next evaluation fill possibleValues.
				if ( possibleValues.isEmpty() )
				{
					Set<Object> x = new TreeSet<Object>();
					x.add(DISCOVER);
					pd.setOptions(x);
				}
				else pd.setOptions(possibleValues);
			}
			else
			{
				pd.setType(0);
			}

			ret.add(pd);
		}
		addQueryProps(ret,this);

		return ret;
	}
	
}
