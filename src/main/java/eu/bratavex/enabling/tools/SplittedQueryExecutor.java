/*
 * Runs an XQuery on the lookup service and turns each result row into an object of the given
 * class. It splits the row on SEPARATOR and calls the public constructor that takes that many
 * String parameters. All objects are built into a list before it returns.
 */
package eu.bratavex.enabling.tools;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpException;
import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;

import org.springframework.beans.factory.annotation.Required;

/**
 * Runs a lookup query whose results are fields joined by ":-:" and builds one object per result
 * through the constructor taking that many String arguments.
 */
public class SplittedQueryExecutor {

	public static final String SEPARATOR = ":-:";

	private ServiceLocator<ISLookUpService> lookupLocator;

	public <T> Iterable<T> query(final Class<T> clazz, final String xquery) {
		try {
			final List<T> res = new ArrayList<T>();
			for (final String row : lookupLocator.getService().quickSearchProfile(xquery)) {
				// Limit -1 keeps trailing empty fields, so "a:-::-:" gives three fields and needs
				// a three-String constructor.
				final String[] fields = row.split(SEPARATOR, -1);
				final Class<?>[] types = new Class<?>[fields.length];
				Arrays.fill(types, String.class);
				// The constructor is looked up for each row because rows may have different field
				// counts. A row with no matching constructor fails the whole query.
				final Constructor<T> constructor = clazz.getConstructor(types);
				res.add(constructor.newInstance((Object[]) fields));
			}
			return res;
		} catch (final ISLookUpException e) {
			throw new IllegalStateException("cannot run query " + xquery, e);
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("cannot build " + clazz.getName() + " from the results of " + xquery, e);
		}
	}

	public ServiceLocator<ISLookUpService> getLookupLocator() {
		return lookupLocator;
	}

	@Required
	public void setLookupLocator(final ServiceLocator<ISLookUpService> lookupLocator) {
		this.lookupLocator = lookupLocator;
	}
}
