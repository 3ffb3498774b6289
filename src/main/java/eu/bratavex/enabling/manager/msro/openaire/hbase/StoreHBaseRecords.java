/*
 * Writes the records of a result set into an HBase table, off the engine's thread. The
 * "dataSource" attribute is resolved to an endpoint reference, which is wrapped in a counting
 * result set tied to the token. Each record becomes zero or more Rows through an XSLT row
 * transformer, whose per-record results are concatenated. Each Row becomes a Put keyed by the row
 * key, with one cell per column under the row's column family. Puts go out in groups of batchSize,
 * and the remainder is sent, flushed and the table closed even on failure. The table name comes
 * from "hbaseTable" and the Hadoop Configuration from the transient "hbaseConf" attribute.
 */
package eu.bratavex.enabling.manager.msro.openaire.hbase;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.data.information.DataSourceResolver;
import eu.bratavex.data.transform.Column;
import eu.bratavex.data.transform.Row;
import eu.bratavex.data.transform.XsltRowTransformer;
import eu.bratavex.data.transform.XsltRowTransformerFactory;
import eu.bratavex.enabling.resultset.WorkflowCountingResultSetFactory;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.workflow.AsyncJobNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

public class StoreHBaseRecords extends AsyncJobNode {

    private static final Log log = LogFactory.getLog(StoreHBaseRecords.class);

    private DataSourceResolver dataSourceResolver;
    private ResultSetClientFactory resultSetClientFactory;
    private Resource xslt;
    private XsltRowTransformerFactory xsltRowTransformerFactory;
    private WorkflowCountingResultSetFactory countingRSFactory;

    /**
     * Must be positive: 0 makes the modulo in doWrite throw ArithmeticException on the first row.
     * With 500 and 1200 rows, puts go out at rows 500 and 1000, and the final 200 go out in the
     * finally block.
     */
    private int batchSize;

    @Override
    protected void executeAsync(final Engine engine, final NodeToken token) {

        // "dataSource" is read from the token's own environment, where the preceding nodes store
        // it. "hbaseTable" is looked up in the full environment.
        final String dataSource = token.getEnv().getAttribute("dataSource");
        final String tableName = token.getFullEnv().getAttribute("hbaseTable");
        final Configuration conf = (Configuration) token.getEnv().getTransientAttribute("hbaseConf");

        try {
            W3CEndpointReference epr = getDataSourceResolver().resolve(dataSource).retrieve();

            // The stylesheet is reread from its resource on every execution.
            doWrite(getCountingRSFactory().createCountingResultSet(epr, token), getXsltRowTransformerFactory().getTransformer(xsltString()), tableName, conf);

            log.info("finished import to HBase");
            engine.complete(token, Arc.DEFAULT_ARC);
        } catch (Throwable e) {
            log.error("error: ", e);
            failed(engine, token, e);
        }
    }

    private void doWrite(final W3CEndpointReference epr, final XsltRowTransformer transformer, final String tableName, final Configuration conf)
            throws IOException {
        final HTable table = new HTable(conf, tableName);
        // Auto-flush is off and the buffer is cleared on failure, so puts collect in the HBase
        // client's write buffer until it fills or flushCommits is called.
        table.setAutoFlush(false, true);

        List<Put> buffer = Lists.newArrayList();
        // Counts rows across the whole run and is never reset, so the modulo check fires once
        // every batchSize rows.
        int i = 0;
        try {
            for (final Row row : Iterables.concat(Iterables.transform(getResultSetClientFactory().getClient(epr), transformer))) {
                log.debug(row);
                // The row key, column family and column names are converted with Bytes.toBytes,
                // which encodes them as UTF-8. Values are stored as the byte arrays the
                // transformer produced.
                final Put put = new Put(Bytes.toBytes(row.getKey()));
                for (final Column<String, byte[]> col : row) {
                    put.add(Bytes.toBytes(row.getColumnFamily()), Bytes.toBytes(col.getName()), col.getValue());
                }

                i++;
                buffer.add(put);

                if (i % getBatchSize() == 0) {
                    // The batch goes to the table's client buffer. The list is then cleared and
                    // reused, so the next batch starts empty.
                    table.put(buffer);
                    buffer.clear();
                }
            }
        } finally {
            // The finally block still writes rows buffered before a failure, then flushes and
            // closes the table (even if that write or flush fails) before the exception propagates.
            try {
                if (!buffer.isEmpty()) {
                    table.put(buffer);
                }

                // Needed because auto-flush is off: puts may still sit in the client write buffer
                // until this sends them.
                table.flushCommits();
            } finally {
                table.close();
            }
        }
    }

    /**
     * Reads the whole stylesheet into a string using IOUtils.copy's default-charset conversion. An
     * IOException becomes an IllegalStateException, which executeAsync catches and turns into a
     * node failure.
     */
    private String xsltString() {
        if (getXslt() == null) {
            return null;
        }

        StringWriter writer = new StringWriter();
        try (InputStream in = getXslt().getInputStream()) {
            IOUtils.copy(in, writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    public DataSourceResolver getDataSourceResolver() {
        return dataSourceResolver;
    }

    @Required
    public void setDataSourceResolver(final DataSourceResolver dataSourceResolver) {
        this.dataSourceResolver = dataSourceResolver;
    }

    public ResultSetClientFactory getResultSetClientFactory() {
        return resultSetClientFactory;
    }

    @Required
    public void setResultSetClientFactory(final ResultSetClientFactory resultSetClientFactory) {
        this.resultSetClientFactory = resultSetClientFactory;
    }

    public XsltRowTransformerFactory getXsltRowTransformerFactory() {
        return xsltRowTransformerFactory;
    }

    @Required
    public void setXsltRowTransformerFactory(final XsltRowTransformerFactory xsltRowTransformerFactory) {
        this.xsltRowTransformerFactory = xsltRowTransformerFactory;
    }

    public int getBatchSize() {
        return batchSize;
    }

    @Required
    public void setBatchSize(final int batchSize) {
        this.batchSize = batchSize;
    }

    public Resource getXslt() {
        return xslt;
    }

    public void setXslt(final Resource xslt) {
        this.xslt = xslt;
    }

    public WorkflowCountingResultSetFactory getCountingRSFactory() {
        return countingRSFactory;
    }

    @Required
    public void setCountingRSFactory(final WorkflowCountingResultSetFactory countingRSFactory) {
        this.countingRSFactory = countingRSFactory;
    }
}
