package com.pg.exception;

public class BaseException extends RuntimeException {
}
