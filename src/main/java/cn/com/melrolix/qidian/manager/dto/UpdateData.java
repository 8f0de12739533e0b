/*
 * Declares no fields or methods, so it carries no data of its own.
 */
package cn.com.melrolix.qidian.manager.dto;

public class UpdateData {
}
