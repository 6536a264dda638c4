// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Context;

/**
 * Walks the rows kept under an id, assigning each row's columns as variables; finish() gives the columns back the
 * values they had before the loop (the lists read a Sql's comma list, e.g. %INSTANCE_ID%, after walking its rows).
 */
public class Loop {
	private final Context context;
	private String over;
	private List<Map<String, String>> rows = List.of();
	private int next;
	private final Map<String, String> before = new HashMap<>();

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
		before.clear();
	}

	public boolean isTrue() {
		if (next >= rows.size())
			return false;
		for (Map.Entry<String, String> e : rows.get(next++).entrySet()) {
			before.putIfAbsent(e.getKey(), context.get(e.getKey()));
			context.set(e.getKey(), e.getValue());
		}
		return true;
	}

	public void finish() {
		before.forEach(context::set);
	}
}
