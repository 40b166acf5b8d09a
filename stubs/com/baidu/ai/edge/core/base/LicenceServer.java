/*
 * Stands in for Baidu EasyEdge's licence server, which checks the serial number handed to every
 * manager. There is no licence server and no key here: every serial number is refused.
 */
package com.baidu.ai.edge.core.base;

public final class LicenceServer {
    /** Error code of a refused licence (2001 means "another instance still running"). */
    public static final int LICENCE_REFUSED = 4001;

    private LicenceServer() {
    }

    public static boolean check(String serialNum) {
        return false;
    }
}
