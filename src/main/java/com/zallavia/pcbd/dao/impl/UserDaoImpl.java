/*
 * Reads users and policies from MongoDB. Each query is scoped by cloudId through where(), and each
 * type is read from the collection MongoTemplate maps to its class.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class UserDaoImpl implements UserDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	/**
	 * Builds an exact-match query on cloudId and one string field. Every lookup here goes through
	 * it.
	 */
	private static Query where(int cloudId, String key, String value) {
		return new Query(Criteria.where("cloudId").is(cloudId).and(key).is(value));
	}

	@Override
	public User getUserByName(int cloudId, String userName) {
		return mongoTemplate.findOne(where(cloudId, "userName", userName), User.class);
	}

	@Override
	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		return mongoTemplate.findOne(where(cloudId, "policyName", policyName), BackupPolicy.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName) {
		// Takes two queries: the user first, then the office policy named by the user's
		// odbPolicyName.
		User user = getUserByName(cloudId, userName);
		// An unknown user yields null without the second query being run.
		return user == null ? null
				: mongoTemplate.findOne(where(cloudId, "policyName", user.getOdbPolicyName()), OfficeBackupPolicy.class);
	}
}
