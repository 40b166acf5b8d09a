/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.ddk.DavinciManager (Huawei DaVinci NPU
 * engine). Its constructor is refused by the licence server stand-in.
 */
package com.baidu.ai.edge.core.ddk;

import android.content.Context;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.base.BaseManager;

public class DavinciManager extends BaseManager {
    public DavinciManager(Context context, DDKDaVinciConfig config, String serialNum) throws BaseException {
        super(context, config, serialNum);
    }
}
