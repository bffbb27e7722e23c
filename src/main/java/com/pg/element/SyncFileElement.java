/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.pg.element;

public class SyncFileElement {
}
