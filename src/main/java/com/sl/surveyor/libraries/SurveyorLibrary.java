/*
 * Models a node in a tree of script and template libraries, where nodes with a type are leaves
 * holding code and metadata and nodes without one act as folders. Constructors stamp the creation
 * date, the modification date and the modifying user. updateState merges another node's fields,
 * reports the names of changed properties and re-stamps the modification data when anything
 * changed. copyPersistedState and the copy constructor carry state between instances, and
 * getLeafNodes walks the tree to collect leaves.
 */
package com.sl.surveyor.libraries;

import com.sl.surveyor.data.TreeNode;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.util.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class SurveyorLibrary extends TreeNode<SurveyorLibrary>  {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(SurveyorLibrary.class);
	
	public static enum LibraryType { script, template }

	/**
	 * Null for folder nodes. isLeaf depends only on this field, and neither updateState nor
	 * copyPersistedState replaces it.
	 */
	private final LibraryType type;
	private String detailDescription;
	private String author;
	private String company;
	/**
	 * Because this is final, copyPersistedState cannot carry it over; only the copy constructor
	 * keeps the source's creation date.
	 */
	private final Date createdDate;
	private Date modifiedDate;
	private String modifiedBy;
	private String version;
	private String code;	

	public SurveyorLibrary(String name, SurveyorLibrary parent, LibraryType type) {
		super(name, parent);
		this.type = type;
		
		// One Date instance fills both fields, so a new node reports identical created and
		// modified times.
		Date now = new Date();
		this.createdDate = now;
		this.modifiedDate = now;
		this.modifiedBy = ZKUtils.getUserName();
	}
	
	public SurveyorLibrary(String name, SurveyorLibrary parent) {
		this(name, parent, null);
	}
	
	public SurveyorLibrary(String name, LibraryType type, String version, String author, String company, String detailDescription, String code) {
		this(name, null, type);
		this.version = version;
		this.author = author;
		this.company = company;
		this.detailDescription = detailDescription;
		this.code = code;
	}	
	
	public SurveyorLibrary(String name) {
		this(name, null, null);
	}
	
	public SurveyorLibrary(SurveyorLibrary other) {
		super(other);
		this.type = other.type;

		this.detailDescription = other.detailDescription;
		this.author = other.author;
		this.company = other.company;
		this.modifiedBy = other.modifiedBy;
		this.version = other.version;
		this.code = other.code;
		this.createdDate = other.createdDate;
		this.modifiedDate = other.modifiedDate;
	}	
	
	@Override
	protected List<SurveyorLibrary> buildChildren() {
		// A CopyOnWriteArrayList lets iteration, such as getLeafNodes, run over a snapshot while
		// children are added or removed elsewhere.
		return new CopyOnWriteArrayList<>();
	}

	@Override
	protected SurveyorLibrary copyInstance() {
		return new SurveyorLibrary(this);
	}
	
	/**
	 * Copies persisted fields from another instance but leaves type and createdDate alone, since
	 * both are final here, and does not re-stamp the modification data.
	 */
	synchronized void copyPersistedState(SurveyorLibrary other) {
		super.copyTreeNodePersistedState(other);
		
		this.detailDescription = other.detailDescription;
		this.author = other.author;
		this.company = other.company;
		this.modifiedBy = other.modifiedBy;
		this.version = other.version;		
		this.code = other.code;
		this.modifiedDate = other.modifiedDate;
	}
	
	void replacePersistedChildren(List<SurveyorLibrary> replacement) {
		super.replaceChildrenPersisted(replacement);
	}	

	@Override
	public boolean isLeaf() {
		// Folders are built with a null type, so any node with a type counts as a leaf even if
		// children were attached to it.
		return getType() != null;
	}		
	
	public LibraryType getType() {
		return this.type;
	}	
	
	public synchronized String getDetailDescription() {
		return this.detailDescription;
	}
	
	/**
	 * Each private setter returns true only when Utils.equals reports a different value, so
	 * updateState lists just the properties that really changed.
	 */
	private boolean setDetailDescription(String detailDescription) {
		if(!Utils.equals(detailDescription, this.detailDescription)) {
			this.detailDescription = detailDescription;
			return true;
		}
		return false;
	}
	
	public String getAuthor() {
		return this.author;
	}
	
	private boolean setAuthor(String author) {
		if(!Utils.equals(author, this.author)) {
			this.author = author;
			return true;
		}
		return false;
	}
	
	public String getCompany() {
		return this.company;
	}
	
	private boolean setCompany(String company) {
		if(!Utils.equals(company, this.company)) {
			this.company = company;
			return true;
		}
		return false;
	}

	public Date getCreatedDate() {
		return this.createdDate;
	}
	
	public Date getModifiedDate() {
		return this.modifiedDate;
	}
	
	public String getModifiedBy() {
		return this.modifiedBy;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	private boolean setVersion(String version) {
		if(!Utils.equals(version, this.version)) {
			this.version = version;
			return true;
		}
		return false;
	}

	public synchronized String getCode() {
		return this.code;
	}
	
	private boolean setCode(String code) {
		if(!Utils.equals(code, this.code)) {
			this.code = code;
			return true;
		}
		return false;
	}	
	
	@Override
	public synchronized Collection<String> updateState(SurveyorLibrary other) {
		
		// Property names are added to the collection the superclass returns, so that collection
		// must be mutable.
		Collection<String> changedProperties = super.updateState(other);		
		boolean isLeaf = isLeaf();
		// Folders carry no content, so only leaves compare description, author, company, version
		// and code.
		if(isLeaf) {
			if(setDetailDescription(other.detailDescription)) {
				changedProperties.add("detailDescription");
			}

			if(setAuthor(other.author)) {
				changedProperties.add("author");
			}
			
			if(setCompany(other.company)) {
				changedProperties.add("company");
			}
			
			if(setVersion(other.version)) {
				changedProperties.add("version");
			}			
			
			if(setCode(other.code)) {
				changedProperties.add("code");
			}
		}
		
		// Any change, including one reported only by the superclass, sets modifiedDate to now and
		// modifiedBy from ZKUtils.getUserName, and both names are reported. For example, a leaf
		// whose code changed returns code, modifiedDate and modifiedBy.
		if(!changedProperties.isEmpty()) {
			this.modifiedDate = new Date();
			changedProperties.add("modifiedDate");
			this.modifiedBy = ZKUtils.getUserName();
			changedProperties.add("modifiedBy");
		}
		return changedProperties;
	}
	
	
	/**
	 * Appends matching leaves to the given collection, depth first, and a null type matches every
	 * leaf. A leaf of another type is not added but is still descended into when it has children.
	 */
	public static void getLeafNodes(SurveyorLibrary library, LibraryType type, Collection<SurveyorLibrary> libraries) {
		for (SurveyorLibrary s : library) {
			// Leaf node is script or template
			if(s.isLeaf() && ((type == null) || (s.getType() == type))) {
				libraries.add(s);
			} else if (!s.isEmpty()) {
				// Find children script/templates under non-leaf library
				getLeafNodes(s, type, libraries);
			}
		}
	}	
}
