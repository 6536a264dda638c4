// Stand-in for the Cheyenne engine (outside code that can't be had): see README.md.
package nl.evlavel.cheyenne.engine.components;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import nl.evlavel.cheyenne.engine.Context;

/** A small text file in the storage folder: saved with action "save", else loaded into CONTENT. */
public class Textfile {
	private final Context context;
	private String id;
	private String filename;
	private String action = "";
	private String data = "";

	public Textfile(Context aContext) {
		context = aContext;
	}

	public void setId(String aId) {
		id = aId;
	}

	public void setFilename(String aFilename) {
		filename = aFilename;
	}

	public void setAction(String aAction) {
		action = aAction;
	}

	public void start() {
	}

	public void setData(String aData) {
		data = aData;
	}

	public void finish() {
		File lFile = new File(context.storage(), new File(filename).getName());
		try {
			if (action.equalsIgnoreCase("save")) {
				Files.writeString(lFile.toPath(), data, StandardCharsets.UTF_8);
				return;
			}
			String lContent = lFile.isFile() ? Files.readString(lFile.toPath(), StandardCharsets.UTF_8) : "";
			context.set("CONTENT", lContent);
			if (id != null) {
				context.putRows(id, new java.util.ArrayList<>());
				if (lFile.isFile())
					context.addRow(id, Map.of("CONTENT", lContent));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
