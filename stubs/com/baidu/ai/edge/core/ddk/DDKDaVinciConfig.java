/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.ddk.DDKDaVinciConfig: the Huawei DaVinci
 * NPU model config.
 */
package com.baidu.ai.edge.core.ddk;

import android.content.res.AssetManager;

import com.baidu.ai.edge.core.base.BaseConfig;

public class DDKDaVinciConfig extends BaseConfig {
    public DDKDaVinciConfig(AssetManager assetManager, String modelDir) {
        super(assetManager, modelDir);
    }
}
