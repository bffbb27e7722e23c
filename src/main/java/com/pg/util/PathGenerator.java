package com.pg.util;

public class PathGenerator {
}
