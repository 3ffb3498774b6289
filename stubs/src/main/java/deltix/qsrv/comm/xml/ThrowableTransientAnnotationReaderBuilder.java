/* Stand-in for deltix.qsrv.comm.xml (served by no registry): the JAXB annotation reader of exceptions, for A2SServiceResolver. */
package deltix.qsrv.comm.xml;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlTransient;

import com.sun.xml.bind.v2.model.annotation.RuntimeAnnotationReader;
import com.sun.xml.bind.v2.model.annotation.RuntimeInlineAnnotationReader;

/**
 * Stand-in for the builder of the same name from the deltix library (not served by any
 * registry). It builds a JAXB annotation reader that reads the annotations in the classes, as
 * JAXB does by default, and in addition treats the properties that Throwable declares (stack
 * trace, cause, localized message, suppressed) as XmlTransient, so that exceptions can be bound.
 */
public class ThrowableTransientAnnotationReaderBuilder {

	private static final XmlTransient TRANSIENT = new XmlTransient() {

		@Override
		public Class<? extends Annotation> annotationType() {
			return XmlTransient.class;
		}
	};

	public RuntimeAnnotationReader buildInstance() throws Exception {
		final RuntimeInlineAnnotationReader inline = new RuntimeInlineAnnotationReader();
		return (RuntimeAnnotationReader) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RuntimeAnnotationReader.class }, (proxy, method, args) -> {
					final Object method0 = args != null && args.length > 1 ? args[1] : null;
					final Object method1 = args != null && args.length > 0 ? args[0] : null;
					switch (method.getName()) {
					case "getAllMethodAnnotations":
						if (isThrowableProperty(method1)) return withTransient((Annotation[]) invoke(method, inline, args));
						break;
					case "hasMethodAnnotation":
						if (method1 == XmlTransient.class && isThrowableProperty(method0)) return true;
						break;
					case "getMethodAnnotation":
						if (method1 == XmlTransient.class && isThrowableProperty(method0)) return TRANSIENT;
						break;
					default:
					}
					return invoke(method, inline, args);
				});
	}

	private static Object invoke(final Method method, final Object target, final Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (final InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static boolean isThrowableProperty(final Object method) {
		return method instanceof Method && ((Method) method).getDeclaringClass() == Throwable.class
				&& !((Method) method).getName().equals("getMessage");
	}

	private static Annotation[] withTransient(final Annotation[] annotations) {
		final Annotation[] res = Arrays.copyOf(annotations, annotations.length + 1);
		res[annotations.length] = TRANSIENT;
		return res;
	}
}
