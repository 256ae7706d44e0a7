package com.calvonex.zwf.autonolibrary;

public final class R {

    public static final class string {
        /**  app名字  */
        public static final int app_name = 0x7f0c001f;
    }
}
