package cn.com.melrolix.qidian.manager.dto;

/**
 * 文章接收人，与ContactDTO同样的字段
 */
public class RelativeContactDto extends ContactDTO {
}
