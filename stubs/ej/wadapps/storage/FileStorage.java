/*
 * Replacement Storage that keeps each entry as a file in the directory named by the system
 * property "ej.wadapps.storage.dir" (default "storage"), read at each call.
 */
package ej.wadapps.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileStorage implements Storage {

	private static File directory() throws IOException {
		File directory = new File(System.getProperty("ej.wadapps.storage.dir", "storage"));
		Files.createDirectories(directory.toPath());
		return directory;
	}

	private static File file(String id) throws IOException {
		return new File(directory(), id);
	}

	@Override
	public void store(String id, InputStream stream) throws IOException {
		Files.copy(stream, file(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@Override
	public InputStream load(String id) throws IOException {
		File file = file(id);
		return file.isFile() ? new FileInputStream(file) : null;
	}

	@Override
	public void remove(String id) throws IOException {
		Files.delete(file(id).toPath());
	}

	@Override
	public String[] getIds() throws IOException {
		return directory().list();
	}
}
