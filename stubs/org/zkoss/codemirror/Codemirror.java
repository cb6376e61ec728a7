// Stand-in for org.zkoss.codemirror.Codemirror (ZK CodeMirror add-on, not served): a multi-line ZK Textbox that holds the edited code.
package org.zkoss.codemirror;

import org.zkoss.zul.Textbox;

public class Codemirror extends Textbox
{
	private static final long serialVersionUID = 1L;

	/**
	 * Shows a plain monospace text area, not the CodeMirror editor that the ZK add-on puts in the
	 * browser.
	 */
	public Codemirror()
	{
		setMultiline(true);
		setStyle("font-family: monospace");
	}

	/** The language of the code ("groovy", or SQL when not set); not highlighted. */
	public void setSyntax(String mode)
	{
	}
}
