package com.pg.service;

public interface UploadService {
}
