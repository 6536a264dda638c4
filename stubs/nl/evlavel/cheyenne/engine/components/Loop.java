// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Context;

/** Walks the rows kept under an id, assigning each row's columns as variables. */
public class Loop {
	private final Context context;
	private String over;
	private List<Map<String, String>> rows = List.of();
	private int next;

	public Loop(Context aContext) {
		context = aContext;
	}

	public void setOver(String aId) {
		over = aId;
	}

	public void start() {
		List<Map<String, String>> lRows = context.rows(over);
		rows = lRows == null ? List.of() : new ArrayList<>(lRows);
		next = 0;
	}

	public boolean isTrue() {
		if (next >= rows.size())
			return false;
		for (Map.Entry<String, String> e : rows.get(next++).entrySet())
			context.set(e.getKey(), e.getValue());
		return true;
	}

	public void finish() {
	}
}
