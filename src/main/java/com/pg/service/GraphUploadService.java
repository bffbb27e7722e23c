package com.pg.service;

public interface GraphUploadService {
}
