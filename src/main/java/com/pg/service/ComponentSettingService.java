/*
 * Method-less service type, implemented by the empty ComponentSettingServiceImpl bean.
 */
package com.pg.service;

public interface ComponentSettingService {
}
