// Stand-in for the engine's storage provider (outside code that can't be had): see README.md.
package nl.veltetra.cheyenne;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nl.evlavel.cheyenne.engine.Context;
import nl.evlavel.cheyenne.engine.Dialog;

public final class ChyStorageProvider {
	private ChyStorageProvider() {
	}

	/** Saves data to a file in the storage folder, or loads the file named by a storage id into <id>_content. */
	public static class CheyenneHelper {
		private final Context context;
		private String id = "";
		private String action = "";
		private String storageId = "";
		private String filename = "";
		private String data = "";

		public CheyenneHelper(Dialog aDialog) {
			context = aDialog.getContext();
		}

		public void setId(String aId) {
			id = aId;
		}

		public void setType(String aType) {
		}

		public void setAction(String aAction) {
			action = aAction;
		}

		public void setStorageId(String aStorageId) {
			storageId = aStorageId;
		}

		public void setFilename(String aFilename) {
			filename = aFilename;
		}

		public void start() {
		}

		public void setData(String aData) {
			data = aData;
		}

		public void finish() {
			try {
				if (action.equalsIgnoreCase("save")) {
					Files.writeString(file(filename).toPath(), data, StandardCharsets.UTF_8);
				} else {
					File lFile = storageId.isEmpty() ? null : file(storageId);
					context.set(id + "_content", lFile != null && lFile.isFile()
							? Files.readString(lFile.toPath(), StandardCharsets.UTF_8) : "");
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private File file(String aName) {
			return new File(context.storage(), new File(aName).getName());
		}
	}
}
