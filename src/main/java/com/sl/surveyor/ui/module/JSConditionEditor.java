/*
 * A multiline text box for a module's JavaScript condition, whose tooltip names the module when no
 * type is given and the object type otherwise. Callers construct it, call init() once to style it
 * and register change tracking through ZKUtils on "onChange", and later call resetChanged() to
 * clear that tracking, for example once the condition has been saved.
 */
package com.sl.surveyor.ui.module;

import org.zkoss.zul.Textbox;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.ui.ZKUtils;

/**
 * Edits a JavaScript filter condition of a module: without a type, a datasource condition (its
 * bindings are the datasource's properties); with a type, a condition on that type's objects
 * (bindings are the object's properties). An edit marks the box as changed until
 * {@link #resetChanged()}.
 */
public class JSConditionEditor extends Textbox
{
	private static final long serialVersionUID = 1L;

	private final Module module;

	private final ObjectType type;

	/**
	 * Both values are read only in init(); type may be null, and the module is used for its name
	 * only in that case.
	 */
	public JSConditionEditor(Module module, ObjectType type)
	{
		this.module = module;
		this.type = type;
	}

	/**
	 * Returns this so the call can be chained right after the constructor.
	 */
	public JSConditionEditor init()
	{
		setMultiline(true);
		setRows(3);
		setTooltiptext(type == null ? "JavaScript condition on the properties of a " + module.getName() + " datasource"
				: "JavaScript condition on the properties of a " + type.getName() + " object");
		ZKUtils.addChangeModifier(this, "onChange");
		return this;
	}

	public void resetChanged()
	{
		ZKUtils.resetChangeModifier(this);
	}
}
