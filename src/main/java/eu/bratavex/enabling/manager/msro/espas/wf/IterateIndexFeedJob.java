/*
 * Acts as the loop counter for index feeding. Each pass increments iterationCount in the token
 * env, sets feedingType to UPDATE in the full env, and completes on queryDb until iterations
 * passes have run, then completes on finalize.
 */
package eu.bratavex.enabling.manager.msro.espas.wf;

import com.googlecode.sarasvati.Engine;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.workflow.AbstractJobNode;

public class IterateIndexFeedJob extends AbstractJobNode {
    
    private int iterations = 20;
    
    @Override
    public void execute(final Engine engine, final NodeToken token) {
        String counterStr = token.getEnv().getAttribute("iterationCount");
        if(counterStr == null) {
            // A missing counter starts at -1, so the first pass uses 0; with the default of 20,
            // counts 0 to 19 take queryDb and the pass reaching 20 takes finalize.
            counterStr = "-1";
        }
        int counter = Integer.parseInt(counterStr) + 1;
        
        token.getFullEnv().setAttribute("feedingType", "UPDATE");

        System.out.println("counter: " + counter);
        System.out.println("feedingType" + token.getFullEnv().getAttribute("feedingType"));
        
        if (counter < iterations) {
            
            token.getEnv().setAttribute("iterations", iterations);
            token.getEnv().setAttribute("iterationCount", counter);
            
            engine.complete(token, "queryDb");
            
        } else {
        	engine.complete(token, "finalize");
        }
    }

	public int getIterations() {
		return iterations;
	}

	public void setIterations(int iterations) {
		this.iterations = iterations;
	}
    
}
