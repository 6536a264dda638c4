// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Context;

/** Sets variables for this request, the session ("session") or this and the next request of the same dialog ("flash"). */
public class Assign {
	private final Context context;
	private String scope = "";
	private String defaultValue = "";

	public Assign(Context aContext) {
		context = aContext;
	}

	public void setScope(String aScope) {
		scope = aScope;
	}

	public void setDefault(String aDefault) {
		defaultValue = aDefault;
	}

	public void start() {
	}

	public void assign(String aName, String aValue) {
		String lValue = (aValue == null || aValue.isEmpty()) ? defaultValue : aValue;
		if (scope.equalsIgnoreCase("session"))
			context.setSession(aName, lValue);
		else if (scope.equalsIgnoreCase("flash"))
			context.setFlash(aName, lValue);
		else
			context.set(aName, lValue);
	}

	public void finish() {
	}
}
