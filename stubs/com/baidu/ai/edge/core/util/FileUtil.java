/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.util.FileUtil: reads an asset file as
 * UTF-8 text.
 */
package com.baidu.ai.edge.core.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    public static String readAssetFileUtf8String(AssetManager assetManager, String path) throws IOException {
        try (InputStream in = assetManager.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
