package ru.weltarel.wolfy.tv.appcore.model;

/**
 * Process-wide values shared by every app built on this core: the version name given when the
 * application starts, and the device address and account id of the signed-in session.
 */
public class Variables {

    protected static String versionName;
    private static String ip;
    private static int accId = -1;

    public Variables(String versionName) {
        Variables.versionName = versionName;
    }

    public static void setIp(String ip) {
        Variables.ip = ip;
    }

    public static void setAccId(int accId) {
        Variables.accId = accId;
    }
}
