/*
 * Factory contract whose getNewWorker supplies a worker for handling requests.
 */
package com.privodex.swas.handlers;

public interface SWASWorkerGenerator {	
	public SWASWorkerInterface getNewWorker();
}
