package com.pg.exception;

public class ParacloudBackupException extends RuntimeException {
}
