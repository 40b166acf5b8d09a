/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.snpe.SnpeGpuConfig: the Qualcomm SNPE
 * (Adreno GPU) model config.
 */
package com.baidu.ai.edge.core.snpe;

import android.content.res.AssetManager;

public class SnpeGpuConfig extends SnpeConfig {
    public SnpeGpuConfig(AssetManager assetManager, String modelDir) {
        super(assetManager, modelDir);
    }
}
