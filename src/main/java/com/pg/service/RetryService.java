package com.pg.service;

public interface RetryService {
}
