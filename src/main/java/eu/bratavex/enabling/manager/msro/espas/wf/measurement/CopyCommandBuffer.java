package eu.bratavex.enabling.manager.msro.espas.wf.measurement;

import java.io.Reader;
import java.io.StringReader;

/**
 * Lines of a COPY ... FROM stdin, kept until the buffer is full and they are copied.
 */
class CopyCommandBuffer {

	private final int capacity;

	private final StringBuilder lines = new StringBuilder();

	private int size = 0;

	public CopyCommandBuffer(final int capacity) {
		this.capacity = capacity;
	}

	public void addLine(final String line) {
		lines.append(line);
		size++;
	}

	public boolean isFull() {
		return size >= capacity;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int getSize() {
		return size;
	}

	/** @return the buffered lines, as COPY reads them */
	public Reader getReader() {
		return new StringReader(lines.toString());
	}

	public void clear() {
		lines.setLength(0);
		size = 0;
	}
}
