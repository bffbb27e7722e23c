package com.zallavia.cloudbackup;

import com.pg.service.ComponentSettingService;
import com.pg.service.JobConfigService;
import com.pg.service.UtilService;

/**
 * The backup engine.
 */
public enum StorageService {
	GETINST;

	private CloudBackupStorageBridge bridge;

	private UtilService utilService;

	private ComponentSettingService componentSettingService;

	private JobConfigService jobConfigService;

	public boolean initialize(CloudBackupStorageBridge bridge, UtilService utilService,
			ComponentSettingService componentSettingService, JobConfigService jobConfigService) {
		this.bridge = bridge;
		this.utilService = utilService;
		this.componentSettingService = componentSettingService;
		this.jobConfigService = jobConfigService;
		return true;
	}

	public void run() {
	}

	public void shutdown() {
	}
}
