/*
 * Declares no methods; it serves only as a service type.
 */
package com.pg.service;

public interface JobConfigService {
}
