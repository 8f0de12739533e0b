package cn.com.melrolix.qidian.manager.tweet;

import android.content.Context;

import cn.com.melrolix.qidian.manager.dto.CCTagDTO;
import cn.com.melrolix.tweet.entity.Tag;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * Read-only tag lookups keyed by user id. Only HttpException is declared, so any other failure has
 * to come back through the returned list or as an unchecked exception. The teacher course, teacher
 * classroom and admin grade loaders return CCTagDTO rather than Tag, so their results cannot be
 * used directly where a List<Tag> is expected.
 */
public interface TagService {

	/**
	 * 加载指定用户的公告标签集合
	 * 
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<Tag> loadNotifacationTags(String userId, Context context) throws HttpException;

	/**
	 * 加载管理员所有公告标签集合
	 * 
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<Tag> adiminLoadNotifacationTags(String userId, Context context) throws HttpException;

	/**
	 * 加载课程标签集合
	 * 
	 * @param userId
	 * @param subjectId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<Tag> loadCourseTags(String userId, String subjectId, Context context) throws HttpException;
	
	/**
	 * 加载指定提供特定课程的家长用户的班级集合
	 * 
	 * @param userId
	 * @param courseId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<Tag> loadCourseClassrooms(String userId, String courseId, Context context) throws HttpException;
	
	/**
	 * 加载指定老师提供的课程集合
	 * 
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<CCTagDTO> loadTeacherCourses(String userId, Context context) throws HttpException;

	/**
	 * 加载老师班级数据
	 * 
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<CCTagDTO> loadClassroomsOfTeacher(String userId, Context context) throws HttpException;

	/**
	 * 加载管理员用户具体年级数据
	 * 
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<CCTagDTO> loadGradeOfAdmin(String userId, Context context) throws HttpException;

	/**
	 * 加载所有科目
	 * 
	 * @param userId
	 * @param context
	 * @return
	 * @throws HttpException
	 */
	public List<Tag> loadSubjectTags(String userId, Context context) throws HttpException;
}
