package com.pg.sync.service.impl;

public class SyncDownloadServiceImpl implements com.pg.sync.service.SyncDownloadService {
}
