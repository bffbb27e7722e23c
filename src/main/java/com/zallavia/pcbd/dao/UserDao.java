package com.zallavia.pcbd.dao;

public interface UserDao {
}
