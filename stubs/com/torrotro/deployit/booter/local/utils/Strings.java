// Stand-in for the booter library, which no registry serves
package com.torrotro.deployit.booter.local.utils;

public class Strings {

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
