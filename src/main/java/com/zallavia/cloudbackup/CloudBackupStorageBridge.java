package com.zallavia.cloudbackup;

public interface CloudBackupStorageBridge {
}
