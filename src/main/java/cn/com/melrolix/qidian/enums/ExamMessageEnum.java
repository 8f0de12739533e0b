/*
 * toString returns the stored code, which matches each constant's name, so course_quiz prints as
 * course_quiz.
 */
package cn.com.melrolix.qidian.enums;

public enum ExamMessageEnum {
	course_homework("course_homework"),//作业
	course_media("course_media"),//课堂
	course_quiz("course_quiz");//测试
	
	private String coreType;
	ExamMessageEnum(String coreType) {
		this.coreType = coreType;
	}
	
	@Override
	public String toString() {
		return coreType;
	}
}
