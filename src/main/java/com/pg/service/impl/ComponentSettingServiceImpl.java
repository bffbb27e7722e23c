/*
 * Empty Spring service bean named ComponentSettingServiceImpl, implementing
 * ComponentSettingService.
 */
package com.pg.service.impl;

import com.pg.service.ComponentSettingService;

import org.springframework.stereotype.Service;

@Service("ComponentSettingServiceImpl")
public class ComponentSettingServiceImpl implements ComponentSettingService {
}
