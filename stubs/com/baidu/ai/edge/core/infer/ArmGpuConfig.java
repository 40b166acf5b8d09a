/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.infer.ArmGpuConfig: the ARM GPU (OpenCL)
 * model config.
 */
package com.baidu.ai.edge.core.infer;

import android.content.res.AssetManager;

public class ArmGpuConfig extends InferConfig {
    private boolean openclTune;

    public ArmGpuConfig(AssetManager assetManager, String modelDir) {
        super(assetManager, modelDir);
    }

    public void setOpenclTune(boolean openclTune) {
        this.openclTune = openclTune;
    }
}
