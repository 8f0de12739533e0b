/*
 * Empty model class with no fields or methods.
 */
package cn.com.melrolix.qidian.album.model;

public class ClassModel {
}
