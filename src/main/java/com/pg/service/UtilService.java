package com.pg.service;

public interface UtilService {
}
