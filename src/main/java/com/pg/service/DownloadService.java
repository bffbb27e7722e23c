package com.pg.service;

public interface DownloadService {
}
