/*
 * Iterates over a result set held by a ResultSetService. It asks once for the size, then fetches
 * 1-based, inclusive ranges of at most pageSize records whenever the current page runs out. Each
 * call to iterator() starts again from the first record with its own counters.
 */
package eu.bratavex.enabling.resultset.client;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import eu.bratavex.enabling.resultset.rmi.ResultSetException;
import eu.bratavex.enabling.resultset.rmi.ResultSetService;

/**
 * The records of a result set, read from the result-set service in pages as they are iterated.
 */
public class IterableResultSetClient implements Iterable<String> {

	private final ResultSetService resultSet;

	private final String rsId;

	private final int pageSize;

	public IterableResultSetClient(final ResultSetService resultSet, final String rsId, final int pageSize) {
		this.resultSet = resultSet;
		this.rsId = rsId;
		this.pageSize = pageSize;
	}

	@Override
	public Iterator<String> iterator() {
		return new Iterator<String>() {

			private int total = -1;

			private int position = 0;

			private Iterator<String> page;

			@Override
			public boolean hasNext() {
				try {
					// The size is fetched lazily, once per iterator, so records added after that
					// are not read.
					if (total < 0) total = resultSet.getNumberOfElements(rsId);
					while ((page == null || !page.hasNext()) && position < total) {
						// Example: with pageSize 100 and total 250, the requests are 1–100,
						// 101–200 and 201–250.
						final List<String> records = resultSet.getResult(rsId, position + 1, Math.min(position + pageSize, total), "WAITING");
						// An empty page ends the iteration even if fewer than total records have
						// been read, which keeps the loop from spinning.
						if (records.isEmpty()) return false;
						position += records.size();
						page = records.iterator();
					}
				} catch (final ResultSetException e) {
					throw new IllegalStateException("cannot read result set " + rsId, e);
				}
				return page != null && page.hasNext();
			}

			@Override
			public String next() {
				if (!hasNext()) throw new NoSuchElementException();
				return page.next();
			}
		};
	}
}
