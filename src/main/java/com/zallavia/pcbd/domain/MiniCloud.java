/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.zallavia.pcbd.domain;

public class MiniCloud {
}
