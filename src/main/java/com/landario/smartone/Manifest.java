package com.landario.smartone;

/**
 * 타 어플리케이션에서 사용할 수 있도록 값을 추가하는 클래스
 */
public final class Manifest {

    /**
     * Permission string definitions
     */
    public static final class permission {

        /**
         * Other applications refer to this permission by this exact string, so changing it breaks
         * them.
         */
        public static final String MQTT = "com.landario.smartone.permission.MQTT";
    }
}
