/*
 * Empties a metadata store as one workflow step: it reads the store id from the token's
 * environment attribute named by mdIdAttribute, truncates that store through the injected DAO,
 * then completes the token on the default arc so the workflow moves on.
 */
package eu.bratavex.enabling.manager.msro.hadoop;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;
import com.googlecode.sarasvati.env.Env;

import eu.bratavex.data.mdstore.modular.connector.MDStore;
import eu.bratavex.data.mdstore.modular.connector.MDStoreDao;
import eu.bratavex.workflow.AbstractJobNode;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DropMDStoreJob extends AbstractJobNode
{
	private static final Log log = LogFactory.getLog(DropMDStoreJob.class);
	@Resource
	private MDStoreDao mongodbMDStoreDao;
	/**
	 * Name of the environment attribute that holds the store id, not the id itself; it can be
	 * changed through the setter.
	 */
	private String mdIdAttribute="mdstoreSink";

	@Override
	public void execute(final Engine engine, final NodeToken token)
	{
		final Env env = token.getFullEnv();
		// getFullEnv is read here, so the id can come from the token's full environment rather
		// than only its local attributes.
		final String mdstoreId = env.getAttribute(this.mdIdAttribute);
		log.debug("Dropping content from mdstore with id = " + mdstoreId);

		MDStore mdStore = this.mongodbMDStoreDao.getMDStore(mdstoreId);
		// Truncation empties the store's content; the store itself is not removed.
		mdStore.truncate();

		// Completion comes only after truncation, so later nodes see an empty store; a failure
		// above leaves the token uncompleted.
		engine.complete(token, Arc.DEFAULT_ARC);
	}

	public MDStoreDao getMongodbMDStoreDao()
	{
		return this.mongodbMDStoreDao;
	}

	public void setMongodbMDStoreDao(final MDStoreDao mongodbMDStoreDao)
	{
		this.mongodbMDStoreDao = mongodbMDStoreDao;
	}

	public String getMdIdAttribute()
	{
		return this.mdIdAttribute;
	}

	public void setMdIdAttribute(String mdIdAttribute)
	{
		this.mdIdAttribute = mdIdAttribute;
	}
}
