package com.pg.service;

public interface ChunkableUploadService {
}
