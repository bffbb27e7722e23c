/*
 * Loads a named retry policy record per cloud and converts it into a Failsafe RetryPolicy for
 * String results.
 */
package com.pg.service;

import com.zallavia.pcbd.domain.RetryPolicyTable;

import net.jodah.failsafe.RetryPolicy;

public interface RetryService {

	public RetryPolicyTable getRetryPolicyTable(int cloudId, String policyName);

	public RetryPolicy<String> valueOf(RetryPolicyTable policyTable);
}
