/*
 * Stands in for the common part of Baidu EasyEdge's managers (InferManager, SnpeManager,
 * DDKManager, DavinciManager). The serial number is the engine's licence: the constructor asks the
 * licence server, which always refuses, so no manager is ever made and the engine never runs.
 */
package com.baidu.ai.edge.core.base;

import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.ai.edge.core.detect.DetectInterface;
import com.baidu.ai.edge.core.detect.DetectionResultModel;

import java.util.List;

public abstract class BaseManager implements DetectInterface {
    protected BaseManager(Context context, BaseConfig config, String serialNum) throws BaseException {
        if (!LicenceServer.check(serialNum)) {
            throw new BaseException(LicenceServer.LICENCE_REFUSED,
                    "Licence refused: the licence server did not accept the serial number");
        }
    }

    @Override
    public List<DetectionResultModel> detect(Bitmap bitmap, float confidence) throws BaseException {
        throw new CallException(LicenceServer.LICENCE_REFUSED, "No licensed engine");
    }

    @Override
    public void destroy() throws BaseException {
    }
}
