/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.util.Util: the number of threads the
 * engine runs inference on, one per available CPU core.
 */
package com.baidu.ai.edge.core.util;

public class Util {
    public static int getInferCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
