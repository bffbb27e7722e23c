/*
 * Separator that joins the segments of cloud and temp storage paths.
 */
package com.pg.helper.constant;

public class GeneralHelperConstant {

	public static final String CLOUD_PATH_SEPARATOR = "/";
}
