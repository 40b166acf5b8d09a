/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.base.CallException: an engine call that
 * cannot be made.
 */
package com.baidu.ai.edge.core.base;

public class CallException extends BaseException {
    public CallException(int errorCode, String message) {
        super(errorCode, message);
    }
}
