package cn.com.melrolix.qidian.manager.dto;

/**
 * 会话列表的一项，与互动列表项同样的字段
 */
public class ConversationDTO extends PmClassifyDTO {
}
