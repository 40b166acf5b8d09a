/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.ddk.DDKManager (Huawei Kirin NPU engine).
 * Its constructor is refused by the licence server stand-in.
 */
package com.baidu.ai.edge.core.ddk;

import android.content.Context;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.base.BaseManager;

public class DDKManager extends BaseManager {
    public DDKManager(Context context, DDKConfig config, String serialNum) throws BaseException {
        super(context, config, serialNum);
    }
}
