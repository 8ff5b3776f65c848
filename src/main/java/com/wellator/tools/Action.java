/*
 * Holds two intent action strings, one for single and one for multiple picking.
 */
package com.wellator.tools;

public class Action {

    public static final String ACTION_PICK = "com.wellator.ACTION_PICK";

    public static final String ACTION_MULTIPLE_PICK = "com.wellator.ACTION_MULTIPLE_PICK";

}
