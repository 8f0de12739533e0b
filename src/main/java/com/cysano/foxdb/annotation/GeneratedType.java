package com.cysano.foxdb.annotation;

/**
 * 主键生成策略
 */
public enum GeneratedType {
	UUID
}
