/*
 * Stands in for the common part of Baidu EasyEdge's model configs: the model directory in the
 * assets. No model ships here, so the recommended confidence is the same default DetectActivity
 * falls back to.
 */
package com.baidu.ai.edge.core.base;

import android.content.res.AssetManager;

public abstract class BaseConfig {
    protected final AssetManager assetManager;
    protected final String modelDir;

    protected BaseConfig(AssetManager assetManager, String modelDir) {
        this.assetManager = assetManager;
        this.modelDir = modelDir;
    }

    public float getRecommendedConfidence() {
        return 0.3f;
    }
}
