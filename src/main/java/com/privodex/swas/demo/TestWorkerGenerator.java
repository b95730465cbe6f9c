/*
 * Builds a new TestWorker on each call, with small footprint, GET params enabled and default
 * encoding UTF-8 set on it.
 */
package com.privodex.swas.demo;

import com.privodex.swas.handlers.SWASWorker;
import com.privodex.swas.handlers.SWASWorkerGenerator;

public class TestWorkerGenerator implements SWASWorkerGenerator {

    @Override
    public SWASWorker getNewWorker() {
        TestWorker tw = new TestWorker();
        tw.setSmallFootprint(true);
        tw.setEnableGetParams(true);
        tw.setDefaultEncoding("UTF-8");
        return tw;
    }
    
}
