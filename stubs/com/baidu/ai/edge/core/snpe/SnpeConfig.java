/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.snpe.SnpeConfig: the Qualcomm SNPE (DSP)
 * model config.
 */
package com.baidu.ai.edge.core.snpe;

import android.content.res.AssetManager;

import com.baidu.ai.edge.core.base.BaseConfig;

public class SnpeConfig extends BaseConfig {
    public SnpeConfig(AssetManager assetManager, String modelDir) {
        super(assetManager, modelDir);
    }
}
