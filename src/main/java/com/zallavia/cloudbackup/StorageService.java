package com.zallavia.cloudbackup;

public enum StorageService {
}
