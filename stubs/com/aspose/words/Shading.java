// Stand-in for com.aspose.words.Shading (Aspose.Words, commercial, not served): the shading of a cell, paragraph or run.
package com.aspose.words;

import java.awt.Color;
import java.util.function.Supplier;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

/** Colours are "none" (ARGB 0) where the shading has none. */
public class Shading
{
	private static final Color NONE = new Color(0, true);

	private final Supplier<CTShd> existing;
	private final Supplier<CTShd> create;

	Shading(Supplier<CTShd> existing, Supplier<CTShd> create)
	{
		this.existing = existing;
		this.create = create;
	}

	/** The pattern colour (w:color, the colour of solid shading). */
	public Color getForegroundPatternColor()
	{
		CTShd shd = existing.get();
		return shd == null || !shd.isSetColor() ? NONE : color(shd.xgetColor().getStringValue());
	}

	/** The fill colour (w:fill). */
	public Color getBackgroundPatternColor()
	{
		CTShd shd = existing.get();
		return shd == null || !shd.isSetFill() ? NONE : color(shd.xgetFill().getStringValue());
	}

	public void setBackgroundPatternColor(Color c)
	{
		CTShd shd = existing.get();
		if (shd == null)
			shd = create.get();
		if (shd.getVal() == null)
			shd.setVal(STShd.CLEAR);
		shd.setFill(c.getAlpha() == 0 ? "auto" : hex(c));
	}

	static String hex(Color c)
	{
		return String.format("%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
	}

	private static Color color(String value)
	{
		if (value == null || value.length() != 6)
			return NONE;
		try
		{
			return new Color(Integer.parseInt(value, 16));
		}
		catch (NumberFormatException e)
		{
			return NONE;
		}
	}
}
