package com.pg.helper.utils;

public class MemoryStore {
}
