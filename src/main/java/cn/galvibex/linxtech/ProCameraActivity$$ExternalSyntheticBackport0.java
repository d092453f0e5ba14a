package cn.galvibex.linxtech;

import java.util.Arrays;

public final class ProCameraActivity$$ExternalSyntheticBackport0 {
    public static int m(Class type, Object[] values) {
        // Combines the array hash with the type hash.
        return Arrays.hashCode(values) * 31 + type.hashCode();
    }

    /**
     * Names are split on ';'. Values needs at least as many entries, and an empty names string
     * prints "Type[]".
     */
    public static String m(Object[] values, Class type, String names) {
        String[] split = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(type.getSimpleName());
        builder.append("[");
        for (int i = 0; i < split.length; i++) {
            builder.append(split[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != split.length - 1) builder.append(", ");
        }
        builder.append("]");
        return builder.toString();
    }
}
