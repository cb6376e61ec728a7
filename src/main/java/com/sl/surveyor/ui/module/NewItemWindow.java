/*
 * A name dialog extended with an optional extra check on the name and an optional data-type list.
 * The two shorter constructors pass nulls to the full one for what they omit. NameWindow builds
 * the name box and its constraint, and this class wraps that constraint and inserts the type list
 * below the box. nameChosen stores the selected type and then hands the name on to NameWindow.
 */
package com.sl.surveyor.ui.module;

import java.util.Collection;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;

import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.NameWindow;

/**
 * Asks for the name of a new module item and, when asked for, its data type. On OK the
 * attribute "name" holds the name entered, trimmed, and "type" the chosen data class; neither is set on
 * cancel. The name must pass a {@link NameConstraint} and then the extra constraint, if any.
 */
public class NewItemWindow extends NameWindow
{
	private static final long serialVersionUID = 1L;

	private final Listbox typeLB;

	public NewItemWindow(String title, Collection<String> invalidNames, boolean askDataType)
	{
		this(title, invalidNames, askDataType, null, null, null, null);
	}

	public NewItemWindow(String title, Collection<String> invalidNames, boolean askDataType, Integer maxLength,
			Collection<String> invalidSubstrings)
	{
		this(title, invalidNames, askDataType, null, maxLength, invalidSubstrings, null);
	}

	public NewItemWindow(String title, Collection<String> invalidNames, boolean askDataType, String initialName,
			Integer maxLength, Collection<String> invalidSubstrings, final Constraint extraConstraint)
	{
		super(title, invalidNames, initialName, maxLength, invalidSubstrings);
		if (extraConstraint != null)
		{
			// The existing constraint is captured before it is replaced, so the combined one runs
			// it first; if it throws, the extra constraint is never consulted.
			final Constraint names = nameTB.getConstraint();
			nameTB.setConstraint(new Constraint()
			{
				@Override
				public void validate(Component comp, Object value) throws WrongValueException
				{
					names.validate(comp, value);
					extraConstraint.validate(comp, value);
				}
			});
		}
		// With askDataType false the field stays null, and both the insertion below and nameChosen
		// skip the type.
		typeLB = askDataType ? ManageMetricsWindow.createMetricTypeListbox() : null;
		if (typeLB != null)
		{
			// below the name, above the separator and the buttons
			Component separator = nameTB.getNextSibling();
			nameTB.getParent().insertBefore(new Label("Data type:"), separator);
			// The list starts with its first entry selected, so nameChosen has an item to read
			// even if the user never touches the list.
			typeLB.setSelectedIndex(0);
			nameTB.getParent().insertBefore(typeLB, separator);
		}
	}

	@Override
	protected void nameChosen(String name) throws Exception
	{
		// Set before delegating, so the "type" attribute is already present when NameWindow
		// handles the name.
		if (typeLB != null)
			setAttribute("type", typeLB.getSelectedItem().getValue());
		super.nameChosen(name);
	}
}
