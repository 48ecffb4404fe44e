package jp.co.calvotor.noah.unity;

/**
 * Wrapper class for AndroidManifest.xml permissions.
 */
public final class Manifest {
    /**
     * This string must match the C2D_MESSAGE permission declared in AndroidManifest.xml.
     */
    public static final class permission {
        /**
         * Permission to receive a C2DM message.
         */
        public static final String C2D_MESSAGE = "com.calvotor.fantasytheater.permission.C2D_MESSAGE";
    }
}
