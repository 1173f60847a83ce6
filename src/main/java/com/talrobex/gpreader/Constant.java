/*
 * Derives the app's activity request codes by offsetting each one from a single shared base value.
 */
package com.talrobex.gpreader;

public class Constant {
    public static final int GPREADER_CONSTANT_BASE = 41223;
    public static final int REQ_CODE_CONFIG = GPREADER_CONSTANT_BASE + 1;
    public static final int REQ_CODE_SETADDR = GPREADER_CONSTANT_BASE + 2;
}
