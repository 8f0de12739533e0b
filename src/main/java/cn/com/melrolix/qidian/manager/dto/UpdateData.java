package cn.com.melrolix.qidian.manager.dto;

/**
 * 更新数据
 */
public class UpdateData {
}
