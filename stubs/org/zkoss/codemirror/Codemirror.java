// Stand-in for org.zkoss.codemirror.Codemirror (ZK CodeMirror add-on, not served): a multi-line ZK Textbox that holds the edited code.
package org.zkoss.codemirror;

import org.zkoss.zul.Textbox;

public class Codemirror extends Textbox
{
	private static final long serialVersionUID = 1L;

	/** The language of the code ("groovy", or SQL when not set); kept for the caller, not highlighted. */
	private String syntax = "sql";

	public Codemirror()
	{
		setMultiline(true);
		setStyle("font-family: monospace");
	}

	public void setSyntax(String mode)
	{
		syntax = mode;
	}

	public String getSyntax()
	{
		return syntax;
	}
}
