/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.base.BaseException (the on-device
 * inference engine is not served by any registry): an engine error with its error code.
 */
package com.baidu.ai.edge.core.base;

public class BaseException extends Exception {
    private final int errorCode;

    public BaseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
