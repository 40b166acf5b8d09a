/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.ddk.DDKConfig: the Huawei Kirin NPU (DDK)
 * model config.
 */
package com.baidu.ai.edge.core.ddk;

import android.content.res.AssetManager;

import com.baidu.ai.edge.core.base.BaseConfig;

public class DDKConfig extends BaseConfig {
    public DDKConfig(AssetManager assetManager, String modelDir) {
        super(assetManager, modelDir);
    }
}
