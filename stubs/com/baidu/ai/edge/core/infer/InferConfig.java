/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.infer.InferConfig: the ARM CPU model
 * config and its thread count.
 */
package com.baidu.ai.edge.core.infer;

import android.content.res.AssetManager;

import com.baidu.ai.edge.core.base.BaseConfig;

public class InferConfig extends BaseConfig {
    private int thread;

    public InferConfig(AssetManager assetManager, String modelDir) {
        super(assetManager, modelDir);
    }

    public void setThread(int thread) {
        this.thread = thread;
    }
}
