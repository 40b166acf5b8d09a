/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.snpe.SnpeManager (Qualcomm SNPE engine).
 * Its constructor is refused by the licence server stand-in.
 */
package com.baidu.ai.edge.core.snpe;

import android.content.Context;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.base.BaseManager;

public class SnpeManager extends BaseManager {
    public SnpeManager(Context context, SnpeConfig config, String serialNum) throws BaseException {
        super(context, config, serialNum);
    }
}
