/*
 * Turns a result set of JSON records into thumbnail files. execute reads the endpoint reference
 * "downloadListEpr" from the token's environment, parses each record into a ThumbnailInfo, and
 * queues a DownloadAndConverter for every thumbnail not yet on disk. Tasks run on a fixed pool in
 * batches of up to nTasks, sharing one temp directory and one ImageMagick operation built from
 * width and height. Once every future has been awaited, the node passes the token on through
 * super.execute. thumbnailDir has no default, and width and height start at zero, so they are set
 * before execute runs.
 */
package eu.bratavex.enabling.manager.msro.hope.thumbnails;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.client.IterableResultSetClient;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.miscutils.datetime.DateUtils;
import eu.bratavex.workflow.AbstractJobNode;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;

public class DownloaderConverterJobNode extends AbstractJobNode {

	private static final Log log = LogFactory.getLog(DownloaderConverterJobNode.class);
	
	/**
	 * Injected by the container; turns the endpoint reference into an iterable client over the
	 * JSON records.
	 */
	@Resource
	private ResultSetClientFactory resultSetClientFactory;
	
	private final Gson gson = new Gson();
	
	private int width;
	
	private int height;
	
	private String thumbnailDir;
	
	/**
	 * Size of the fixed pool, which is created anew on each execute call.
	 */
	private int nThreads = 10;
	
	/**
	 * Upper bound on new tasks per batch; items whose thumbnail already exists do not count toward
	 * it.
	 */
	private int nTasks = 100;


	@Override
	public void execute(final Engine engine, final NodeToken token) {
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		try {
		// A missing reference fails the node and skips super.execute, so the token does not move
		// on.
		W3CEndpointReference downloadListEpr = (W3CEndpointReference) token.getEnv().getTransientAttribute("downloadListEpr");
		if (downloadListEpr == null) {
			failed(engine,
					token,
					new NullPointerException("downloadListEpr is null"));
			log.debug("downloadListEpr is null");
		} else {
			
			log.debug("Got epr downloadListEpr");

			IterableResultSetClient client = resultSetClientFactory.getClient(downloadListEpr);
			
			log.debug("Got client");

			File tmpDir = Files.createTempDir();
			log.debug("Created tmp dir at: " + tmpDir.getAbsolutePath());
			
			IMOperation op = createConversionOperation();
			
			
			List<DownloadAndConverter> tasks = Lists.newArrayList();
			Iterator<String> itemsIterator = client.iterator();
			
			log.debug("iterating on client");
			
			int total = 0;
			
			// Each batch's futures are lazily concatenated onto this, so the wait loop below sees
			// every task from every batch.
			Iterable<Future<Boolean>> results = Lists.newArrayList();
			
			while(itemsIterator.hasNext()) {
				// i counts only queued tasks, so with nTasks 100 a batch reads 100 new items plus
				// any number of skipped ones before it is invoked.
				int i = 0;
				// full fill pending tasks
				while(i < nTasks && itemsIterator.hasNext()) {
					final String item = itemsIterator.next();
					total++;
					
					ThumbnailInfo thumb  = gson.fromJson(item, ThumbnailInfo.class);
					// The file name is the last '/'-separated segment of the thumbnail URL, e.g.
					// "thumbs/2/x.jpg" gives thumbnailDir + "/x.jpg"; records ending in the same
					// segment target the same file.
					final String[] targetSplit = thumb.getThumbnailURL().split("/");
					
					final String destFileName = targetSplit[targetSplit.length-1];
					
					File target = new File(thumbnailDir + "/" + destFileName);
					if (!target.exists()) {
						DownloadAndConverter task = new DownloadAndConverter();
						task.setInputURL(thumb.getInputURL());
						task.setTargetFilePath(thumbnailDir + "/" + destFileName);
						task.setTmpDir(tmpDir);
						task.setConversionOp(op);
						
						tasks.add(task);
						i++;
					} else {
						log.debug("Thumbnail already generated for " + thumb.getInputURL() + " in " + thumb.getThumbnailURL());
					}
				}
				
				
				// launch tasks in parallel
				try {
					log.debug("Invoking tasks...");
					// invokeAll blocks until every task in the batch has finished, so batches run
					// one after another and the pool is idle while the next batch is read.
					results = Iterables.concat(results, executor.invokeAll(tasks));
				} catch (InterruptedException e) {
					log.debug("Some tasks might not be successfully completed, cause: " + e.getMessage());
					// the batch is cut short: the node fails, and the thread stays interrupted
					Thread.currentThread().interrupt();
					failed(engine, token, e);
					return;
				} catch (Exception e) {
					log.debug("Unexpectd exception: " + e.getMessage());
				} finally {
					// remove elements already processed
					tasks.clear();
				}
				
			}
			
			log.debug("Waiting for tasks completion");
			
			// invokeAll has already waited, so these calls return at once; a task's false result
			// is ignored here and only exceptions are logged.
			for(Future<Boolean> res: results) {
				try {
					res.get();
				} catch (InterruptedException e) {
					log.debug("Some tasks might not be successfully completed, cause: " + e.getMessage());
				} catch (ExecutionException e) {
					log.debug("Some tasks might not be successfully completed, cause: " + e.getMessage());
				}
			}
			
			log.debug("executor shutdown ...");
			
			log.debug("Number of thumbnail processed: " + total);
			
			// The second shutdown in the finally block has no effect on a pool that is already
			// shut down.
			executor.shutdown();
			
			super.execute(engine, token);
		}
		} finally {
			// also where the node fails or throws before the shutdown above
			executor.shutdown();
		}
	}
	
	
	/**
	 * Both addImage calls are placeholders for the input and output paths given to ConvertCmd.run.
	 * With width 100 and height 80, the JPEG hint asks the decoder for 200x160, thumbnail fits the
	 * image inside 100x80, and extent pads it to exactly 100x80, centred on a transparent
	 * background, before it is reduced to 256 colours.
	 */
	private IMOperation createConversionOperation() {
		IMOperation op = new IMOperation();
		op.addImage();
		op.define("jpeg:size="+width*2+"x"+height*2);
		op.thumbnail(width, height);
		op.unsharp(0.0, 0.5);
		op.background("transparent");
		op.gravity("center");
		op.extent(width, height);
		op.colors(256);
		op.addImage();
		
		return op;
	}
	
	
	/**
	 * One instance per image; every instance shares the node's temp directory and its single
	 * conversion operation.
	 */
	class DownloadAndConverter implements Callable<Boolean> {
		private String targetFilePath;
		private String inputURL;
		private File tmpDir;
		private IMOperation conversionOp;
		
		@Override
		public Boolean call() throws Exception {
			File tmp = null;
			try {
				// The prefix is the current time, and createTempFile adds its own unique part, so
				// tasks started at the same moment still get distinct files.
				tmp = File.createTempFile(DateUtils.now()+"", "thumb", tmpDir);
				tmp.deleteOnExit();
				
				FileUtils.copyURLToFile(new URL(inputURL), tmp);

				ConvertCmd cmd = new ConvertCmd();
				File target = new File(targetFilePath);
				// The target exists, empty, before conversion; every caught failure deletes it
				// below.
				target.createNewFile();
				// The "[0]" suffix makes ImageMagick read only the first frame or page of the
				// downloaded file.
				cmd.run(conversionOp, tmp.getAbsolutePath()+"[0]", targetFilePath);
				// The finally block still deletes the temporary download after this return.
				return true;
			} catch (MalformedURLException e) {
				log.debug("Cannot download file from: " + inputURL + ", cause: " + e.getMessage());
			} catch (IOException e) {
				log.debug("Cannot copy file from: " + inputURL + ", cause: " + e.getMessage());
			} catch (InterruptedException e) {
				log.debug("Cannot convert into thumbnail file from: " + inputURL + ", cause: " + e.getMessage());
			} catch (IM4JavaException e) {
				log.debug("Cannot convert into thumbnail file from: " + inputURL + ", cause: " + e.getMessage());
			} finally {
				if (tmp != null) {
					tmp.delete();
				}
			}
			// no empty thumbnail is left behind, so that a later run makes it again
			new File(targetFilePath).delete();
			return false;
		}

		public String getTargetFilePath() {
			return targetFilePath;
		}

		public void setTargetFilePath(String targetFilePath) {
			this.targetFilePath = targetFilePath;
		}

		public String getInputURL() {
			return inputURL;
		}

		public void setInputURL(String inputURL) {
			this.inputURL = inputURL;
		}

		public File getTmpDir() {
			return tmpDir;
		}

		public void setTmpDir(File tmpDir) {
			this.tmpDir = tmpDir;
		}

		public IMOperation getConversionOp() {
			return conversionOp;
		}

		public void setConversionOp(IMOperation conversionOp) {
			this.conversionOp = conversionOp;
		}
		
	}


	public ResultSetClientFactory getResultSetClientFactory() {
		return resultSetClientFactory;
	}


	public void setResultSetClientFactory(
			ResultSetClientFactory resultSetClientFactory) {
		this.resultSetClientFactory = resultSetClientFactory;
	}


	public String getThumbnailDir() {
		return thumbnailDir;
	}


	public void setThumbnailDir(String thumbnailDir) {
		this.thumbnailDir = thumbnailDir;
	}


	public int getnThreads() {
		return nThreads;
	}


	public void setnThreads(int nThreads) {
		this.nThreads = nThreads;
	}


	public int getnTasks() {
		return nTasks;
	}


	public void setnTasks(int nTasks) {
		this.nTasks = nTasks;
	}


	public int getWidth() {
		return width;
	}


	public void setWidth(int width) {
		this.width = width;
	}


	public int getHeight() {
		return height;
	}


	public void setHeight(int height) {
		this.height = height;
	}

	
}
