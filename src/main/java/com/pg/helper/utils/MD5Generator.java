package com.pg.helper.utils;

public class MD5Generator {
}
