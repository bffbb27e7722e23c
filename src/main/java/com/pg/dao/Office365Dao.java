/*
 * Empty interface with no methods, so it declares no data operations.
 */
package com.pg.dao;

public interface Office365Dao {
}
