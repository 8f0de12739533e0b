package cn.com.melrolix.qidian.manager.homeworkdto;

/**
 * 作业列表的一项
 */
public class HomeWorkDTO {
}
