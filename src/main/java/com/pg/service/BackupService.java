package com.pg.service;

public interface BackupService {
}
