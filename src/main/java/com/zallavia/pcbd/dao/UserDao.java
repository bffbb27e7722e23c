package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;

/**
 * Contract for cloud-scoped lookups of a user by name, a backup policy by name, and a user's
 * office backup policy.
 */
public interface UserDao {

	public User getUserByName(int cloudId, String userName);

	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName);

	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName);
}
