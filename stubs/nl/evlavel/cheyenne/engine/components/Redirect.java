// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Context;

/** Where the browser goes when the section ends: "cddid=...&NAME=value...". */
public class Redirect {
	private final Context context;
	private final StringBuilder text = new StringBuilder();

	public Redirect(Context aContext) {
		context = aContext;
	}

	public void start() {
		text.setLength(0);
	}

	public void append(String aText) {
		text.append(aText);
	}

	public void finish() {
		context.redirect(text.toString());
	}
}
