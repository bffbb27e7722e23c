package com.zallavia.pcbd.dao;

public interface BackupOverViewDao {
}
