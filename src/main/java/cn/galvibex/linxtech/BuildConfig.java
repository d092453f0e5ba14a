package cn.galvibex.linxtech;

/**
 * 编译期版本信息。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.galvibex.linxtech";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "1.11.2";
}
