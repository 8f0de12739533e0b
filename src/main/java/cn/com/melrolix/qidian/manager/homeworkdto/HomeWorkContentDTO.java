package cn.com.melrolix.qidian.manager.homeworkdto;

/**
 * 作业内容
 */
public class HomeWorkContentDTO {
}
