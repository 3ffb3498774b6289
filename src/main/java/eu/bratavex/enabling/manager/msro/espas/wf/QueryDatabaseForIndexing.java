/*
 * Produces one slice of index input per loop pass. It reads iterations and iterationCount from the
 * token env, where IterateIndexFeedJob stores them before taking its queryDb arc, fills them into
 * an SQL query and a count query loaded from resources, and has the database service run them with
 * an XSLT. The returned result-set EPR is stored as the dataSource attribute before the inherited
 * execute runs.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.database.rmi.DatabaseService;
import eu.bratavex.enabling.tools.ServiceLocator;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class QueryDatabaseForIndexing   extends AbstractJobNode {
	
	private ServiceLocator<DatabaseService> dbServiceLocator;
	private String openaireDB;
	private Resource sqlFileForIndex;
	private Resource sqlCountFileForIndex;
	private Resource xsltFileForIndex;		

	@Override
	public void execute(Engine engine, NodeToken token) {
		String iteration = token.getEnv().getAttribute("iterationCount");
		String iterations = token.getEnv().getAttribute("iterations");
		
		try{
			// Both attributes must be present and numeric, because Integer.parseInt throws
			// NumberFormatException on a missing value and only IOException is caught here.
			token.getEnv().setAttribute(
					"dataSource",
					toDataSource(generateResultSetForIndexing(Integer.parseInt(iterations), Integer.parseInt(iteration))));
			
			super.execute(engine, token);
			
		} catch (IOException e) {
			// Reached when encoding the EPR fails, since URIException is an IOException; a read
			// error from generateResultSetForIndexing arrives as a RuntimeException instead and is
			// not caught here.
			failed(engine, token, e);
		}
	}
	
    private String toDataSource(final W3CEndpointReference epr) throws URIException {
        return "dnet://EPR/" + URIUtil.encodePath(epr.toString());
    }
    
    public W3CEndpointReference generateResultSetForIndexing(final int iterations, final int iteration) {
        try {
            final StringWriter sql = new StringWriter();
            final StringWriter sqlForSize = new StringWriter();
            final StringWriter xslt = new StringWriter();

            // IOUtils.copy decodes the resource bytes with the platform default charset.
            IOUtils.copy(sqlFileForIndex.getInputStream(), sql);
            IOUtils.copy(sqlCountFileForIndex.getInputStream(), sqlForSize);
            IOUtils.copy(xsltFileForIndex.getInputStream(), xslt);

            return dbServiceLocator.getService().alternativeXsltSearchSQL(
                    openaireDB,
                    sql.toString().replace("$iterations$", iterations + "").replace("$iteration$", iteration + ""), 
                    sqlForSize.toString().replace("$iterations$", iterations + "").replace("$iteration$", iteration + ""),
                    xslt.toString());
        
        } catch (final IOException e) {
            throw new RuntimeException("Error generating resultset for OAF Index", e);
        }
    }

	public ServiceLocator<DatabaseService> getDbServiceLocator() {
		return dbServiceLocator;
	}

	public void setDbServiceLocator(
			ServiceLocator<DatabaseService> dbServiceLocator) {
		this.dbServiceLocator = dbServiceLocator;
	}

	public String getOpenaireDB() {
		return openaireDB;
	}

	public void setOpenaireDB(String openaireDB) {
		this.openaireDB = openaireDB;
	}

	public Resource getSqlFileForIndex() {
		return sqlFileForIndex;
	}

	public void setSqlFileForIndex(Resource sqlFileForIndex) {
		this.sqlFileForIndex = sqlFileForIndex;
	}

	public Resource getSqlCountFileForIndex() {
		return sqlCountFileForIndex;
	}

	public void setSqlCountFileForIndex(Resource sqlCountFileForIndex) {
		this.sqlCountFileForIndex = sqlCountFileForIndex;
	}

	public Resource getXsltFileForIndex() {
		return xsltFileForIndex;
	}

	public void setXsltFileForIndex(Resource xsltFileForIndex) {
		this.xsltFileForIndex = xsltFileForIndex;
	}
	
}
