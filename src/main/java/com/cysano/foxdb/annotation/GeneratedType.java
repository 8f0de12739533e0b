/*
 * Key generation strategies for @GeneratedValue; UUID is the only one.
 */
package com.cysano.foxdb.annotation;

public enum GeneratedType {
	UUID
}
