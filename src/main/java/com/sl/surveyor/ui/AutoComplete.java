/*
 * Refills its drop-down list on every onChanging keystroke and whenever the dictionary is
 * replaced. updateText walks the dictionary in its order and adds the matching words, each
 * carrying its value from the map.
 */
package com.sl.surveyor.ui;

import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;

/**
 * A combobox that offers the words of a dictionary containing the text typed (case ignored), at
 * most maxItems of them; each item's value is the word's entry in the value map. The item whose
 * label is exactly the text is selected, so the selection names the item the text stands for.
 */
public class AutoComplete extends Combobox
{
	private static final long serialVersionUID = 1L;

	private List<String> dict;

	private Map<String, Object> valueMap;

	private final int maxItems;

	public AutoComplete(String value, List<String> dict, Map<String, Object> valueMap, int maxItems)
	{
		super(value);
		this.dict = dict;
		this.valueMap = valueMap;
		this.maxItems = maxItems;
		addEventListener("onChanging", new EventListener<InputEvent>()
		{
			@Override
			public void onEvent(InputEvent event)
			{
				updateText(event.getValue());
			}
		});
	}

	public void setDict(List<String> words, Map<String, Object> valueMap)
	{
		this.dict = words;
		this.valueMap = valueMap;
		// Rebuilt against the current text so the items reflect the new dictionary at once.
		updateText(getText());
	}

	/** Rebuilds the items for the text. */
	public void updateText(String text)
	{
		getItems().clear();
		String lc = text.toLowerCase();
		Comboitem exact = null;
		int count = 0;
		for (String word : dict)
		{
			boolean same = word.equals(text);
			// An exact match is added even past maxItems. With maxItems 2, a third partial match
			// is dropped but a later exact match is still added, giving three items.
			if (same || (count < maxItems && word.toLowerCase().contains(lc)))
			{
				Comboitem ci = appendItem(word);
				ci.setValue(valueMap.get(word));
				count++;
				if (same)
					exact = ci;
			}
		}
		// Null when no word equals the text exactly, which clears the selection.
		setSelectedItem(exact);
	}
}
