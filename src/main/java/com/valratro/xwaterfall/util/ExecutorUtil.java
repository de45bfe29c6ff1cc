/*
 * Creates one fixed pool when the class loads, sized at twice the processor count (4 cores give 8
 * threads), shared by every caller.
 */
package com.valratro.xwaterfall.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorUtil {

    private static ExecutorService executorService;

    static {
        int cpuNums = Runtime.getRuntime().availableProcessors();
        executorService = Executors.newFixedThreadPool(cpuNums * 2);
    }

    public static ExecutorService getFixedExecutorService(){
        return executorService;
    }

}
