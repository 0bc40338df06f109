/* Replacement for ej.io.progress.ProgressInputStream: reports the bytes read as work done. */
package ej.io.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ProgressInputStream extends FilterInputStream {

	private final SubMonitor monitor;

	public ProgressInputStream(InputStream in, int total, IProgressMonitor monitor) {
		super(in);
		this.monitor = SubMonitor.convert(monitor, total);
	}

	@Override
	public int read() throws IOException {
		int read = super.read();
		if (read >= 0) {
			this.monitor.worked(1);
		}
		return read;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = super.read(buffer, offset, length);
		if (read > 0) {
			this.monitor.worked(read);
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		super.close();
		this.monitor.done();
	}
}
