package com.zallavia.cloudbackup;

public class UploadStatus {
}
