// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine.components;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.evlavel.cheyenne.engine.Context;

/**
 * One SQL text with its parameters, run on PostgreSQL at finish(). "{ ? = call f(...) }" runs the function and
 * assigns its result columns to the OUT parameters in order; any other text assigns its columns as variables.
 */
public class Sql {
	public enum InOutType {
		IN, OUT
	}

	public enum SqlOutType {
		NUM
	}

	private static final Pattern CALL = Pattern.compile("^\\s*\\{\\s*\\?\\s*=\\s*call\\s+(.*)\\}\\s*;?\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern TRANSACTION = Pattern.compile("^\\s*(commit|rollback)\\s*;?\\s*$",
			Pattern.CASE_INSENSITIVE);

	private final Context context;
	private final StringBuilder text = new StringBuilder();
	private final List<String> values = new ArrayList<>();
	private final List<Boolean> outs = new ArrayList<>();
	private String id;
	private boolean storeAsAssign;

	public Sql(Context aContext) {
		context = aContext;
	}

	public void setId(String aId) {
		id = aId;
	}

	public void setStoreAs(String aStoreAs) {
		storeAsAssign = "assign".equalsIgnoreCase(aStoreAs);
	}

	public void start() {
	}

	public void append(String aText) {
		text.append(aText);
	}

	public void addParameters(String aValue, InOutType aType) {
		values.add(aValue);
		outs.add(aType == InOutType.OUT);
	}

	public void addParameters(String aName, InOutType aType, SqlOutType aOutType) {
		addParameters(aName, aType);
	}

	public void finish() {
		try {
			Connection lConnection = context.connection();
			Matcher lTransaction = TRANSACTION.matcher(text);
			if (lTransaction.matches()) {
				if (lTransaction.group(1).equalsIgnoreCase("commit"))
					lConnection.commit();
				else
					lConnection.rollback();
				return;
			}
			Matcher lCall = CALL.matcher(text);
			if (lCall.matches())
				call(lConnection, lCall.group(1));
			else
				query(lConnection);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** Runs "select * from f(args)" without the OUT placeholders; result column i goes to OUT parameter i. */
	private void call(Connection aConnection, String aCall) throws SQLException {
		List<String> lOutNames = new ArrayList<>();
		List<String> lIn = new ArrayList<>();
		if (outs.isEmpty() || !outs.get(0))
			throw new IllegalStateException("the result of a call needs an OUT parameter: " + text);
		lOutNames.add(values.get(0));
		StringBuilder lSql = new StringBuilder("select * from ");
		int p = 1;
		boolean lQuoted = false;
		for (int i = 0; i < aCall.length(); i++) {
			char c = aCall.charAt(i);
			if (c == '\'')
				lQuoted = !lQuoted;
			if (c != '?' || lQuoted) {
				lSql.append(c);
				continue;
			}
			if (outs.get(p)) {
				lOutNames.add(values.get(p));
				// drop the placeholder with the comma before it
				int k = lSql.length();
				while (k > 0 && Character.isWhitespace(lSql.charAt(k - 1)))
					k--;
				if (k > 0 && lSql.charAt(k - 1) == ',')
					lSql.setLength(k - 1);
			} else {
				lSql.append('?');
				lIn.add(values.get(p));
			}
			p++;
		}
		try (PreparedStatement s = aConnection.prepareStatement(lSql.toString())) {
			for (int i = 0; i < lIn.size(); i++)
				s.setString(i + 1, lIn.get(i));
			try (ResultSet r = s.executeQuery()) {
				boolean lRow = r.next();
				for (int i = 0; i < lOutNames.size(); i++)
					context.set(lOutNames.get(i), lRow && i < r.getMetaData().getColumnCount() ? text(r, i + 1) : "");
			}
		}
	}

	private void query(Connection aConnection) throws SQLException {
		try (PreparedStatement s = aConnection.prepareStatement(text.toString())) {
			for (int i = 0; i < values.size(); i++)
				s.setString(i + 1, values.get(i));
			if (!s.execute())
				return;
			try (ResultSet r = s.getResultSet()) {
				ResultSetMetaData m = r.getMetaData();
				int n = m.getColumnCount();
				List<Map<String, String>> lRows = new ArrayList<>();
				List<List<String>> lColumns = new ArrayList<>();
				for (int i = 1; i <= n; i++)
					lColumns.add(new ArrayList<>());
				while (r.next()) {
					Map<String, String> lRow = new LinkedHashMap<>();
					for (int i = 1; i <= n; i++) {
						String v = text(r, i);
						lRow.put(m.getColumnLabel(i).toUpperCase(), v);
						lColumns.get(i - 1).add(v);
					}
					lRows.add(lRow);
				}
				if (storeAsAssign) {
					for (int k = 0; k < lRows.size(); k++)
						context.set(lColumns.get(0).get(k), n > 1 ? lColumns.get(1).get(k) : "");
					return;
				}
				for (int i = 1; i <= n; i++)
					context.set(m.getColumnLabel(i), String.join(",", lColumns.get(i - 1)));
				if (id != null)
					context.putRows(id, lRows);
			}
		}
	}

	private static String text(ResultSet r, int i) throws SQLException {
		Object o = r.getObject(i);
		if (o == null)
			return "";
		if (o instanceof BigDecimal)
			return text((BigDecimal) o);
		if (o instanceof Double || o instanceof Float)
			return text(BigDecimal.valueOf(((Number) o).doubleValue()));
		if (o instanceof Boolean)
			return o.toString();
		return r.getString(i);
	}

	private static String text(BigDecimal d) {
		return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
	}
}
