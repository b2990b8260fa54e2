/*
 * Reports which product flavor this build is, each check returning a fixed value. Only the
 * third-party check returns true, so every isFlavorTcl branch in NXTViewProHelper is skipped.
 */
package com.ralsadex.ar.arservice;

public class ProductFlavorUtil {

    public static final String FLAVOR_BOSTON = "boston";
    public static final String FLAVOR_OTTAWA = "ottawa";

    public static final String FLAVOR_THIRDPARTY = "thirdparty";

    public static boolean isFlavorTcl() {
        return false;
    }

    public static boolean isFlavorBoston() {
        return false;
    }

    public static boolean isFlavorOttawa() {
        return false;
    }

    public static boolean isFlavorThirdParty() {
        return true;
    }
}
