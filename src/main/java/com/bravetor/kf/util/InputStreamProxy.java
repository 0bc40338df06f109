/*
 * Presents a kernel Proxy to an InputStream as an InputStream of the caller's own. Each read,
 * available and close fetches the reference afresh through stream(), so a proxy whose reference
 * has become null fails on the next call, not when it is wrapped. skip uses the inherited code,
 * which goes through read(byte[], int, int), while mark and reset keep InputStream's unsupported
 * defaults.
 */
package com.bravetor.kf.util;

import ej.kf.Proxy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands each call to the stream that a kernel proxy holds. Without a stream, each call throws
 * IOException.
 */
public class InputStreamProxy extends InputStream {

	private final Proxy<InputStream> proxy;

	public InputStreamProxy(Proxy<InputStream> proxy) {
		this.proxy = proxy;
	}

	private InputStream stream() throws IOException {
		InputStream stream = this.proxy.getReference();
		if (stream == null) {
			throw new IOException("No stream");
		}
		return stream;
	}

	@Override
	public int read() throws IOException {
		return stream().read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return stream().read(buffer, offset, length);
	}

	@Override
	public int available() throws IOException {
		return stream().available();
	}

	@Override
	public void close() throws IOException {
		// Closing also needs the reference, so closing after it is gone throws IOException.
		stream().close();
	}
}
