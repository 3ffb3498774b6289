/*
 * Part of the manager service stand-in, for runs of graphs (WorkflowRunner) whose node reads a
 * transient result set that a node the program does not have would make (FilterInvalidRecordsJob's
 * splittedEseEpr, from an ESE splitter no file of the program names; DownloaderConverterJobNode's
 * downloadListEpr, the list of the images to make thumbnails of): puts the result set of the
 * data source descriptor in the attribute dataSource into the token env as the transient attribute
 * named by the property attribute (a <custom> child of the node).
 */
package eu.bratavex.stubs.msro;

import org.springframework.beans.factory.annotation.Required;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.workflow.AbstractJobNode;

public class TransientResultSetJobNode extends AbstractJobNode {

	private DataSourceResolver dataSourceResolver;

	private String attribute;

	@Override
	public void execute(final Engine engine, final NodeToken token) {
		try {
			token.getEnv().setTransientAttribute(attribute, dataSourceResolver.resolve(token.getFullEnv().getAttribute("dataSource")).retrieve());
		} catch (final Exception e) {
			failed(engine, token, e);
			return;
		}
		super.execute(engine, token);
	}

	@Required
	public void setDataSourceResolver(final DataSourceResolver dataSourceResolver) {
		this.dataSourceResolver = dataSourceResolver;
	}

	public void setAttribute(final String attribute) {
		this.attribute = attribute;
	}
}
