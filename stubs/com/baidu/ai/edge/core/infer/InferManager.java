/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.infer.InferManager (ARM CPU / GPU engine).
 * Its constructor is refused by the licence server stand-in.
 */
package com.baidu.ai.edge.core.infer;

import android.content.Context;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.base.BaseManager;
import com.baidu.ai.edge.core.base.CallException;

public class InferManager extends BaseManager {
    public InferManager(Context context, InferConfig config, String serialNum) throws BaseException {
        super(context, config, serialNum);
    }

    /** There is no OpenCL runtime in this stand-in. */
    public static boolean isSupportOpencl() throws CallException {
        return false;
    }
}
