package com.pg.util;

public class PathConversionHelper {
}
