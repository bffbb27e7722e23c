package com.pg.httpclient.util;

public class HttpClientUtil {
}
