/* Replacement for ej.wadapps.storage.Storage: content kept under identifiers. */
package ej.wadapps.storage;

import java.io.IOException;
import java.io.InputStream;

public interface Storage {

	void store(String id, InputStream stream) throws IOException;

	/**
	 * @return the content stored under the identifier, or null when there is none.
	 */
	InputStream load(String id) throws IOException;

	void remove(String id) throws IOException;

	String[] getIds() throws IOException;
}
