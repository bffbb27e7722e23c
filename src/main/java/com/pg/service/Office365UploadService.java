package com.pg.service;

public interface Office365UploadService {
}
