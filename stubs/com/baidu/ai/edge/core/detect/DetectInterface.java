/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.detect.DetectInterface: a detection
 * engine instance.
 */
package com.baidu.ai.edge.core.detect;

import android.graphics.Bitmap;

import com.baidu.ai.edge.core.base.BaseException;

import java.util.List;

public interface DetectInterface {
    List<DetectionResultModel> detect(Bitmap bitmap, float confidence) throws BaseException;

    void destroy() throws BaseException;
}
