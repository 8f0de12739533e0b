package cn.com.melrolix.tweet.service;

import android.content.Context;

import cn.com.melrolix.qidian.manager.homeworkdto.HWClassReceiverDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWClassesDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWStudentWorksDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HWTeacherSiftDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HomeWorkContentDTO;
import cn.com.melrolix.qidian.manager.homeworkdto.HomeWorkDTO;
import cn.com.melrolix.tweet.entity.Tweet;
import cn.com.melrolix.tweet.exception.TweetException;

import com.cysano.foxutils.exception.HttpException;

import java.util.ArrayList;
import java.util.List;

public interface HomeWorkService {

	public ArrayList<HomeWorkDTO> loadHomeWorks(String userId, String teacherId, int flag, int pager, int limit, Context context) throws HttpException, TweetException;

	public HomeWorkContentDTO loadHomeWorkContent(String userId, String hwId, Context context) throws HttpException, TweetException;

	public ArrayList<HWTeacherSiftDTO> loadHomeWorkSift(String userId, Context context) throws HttpException, TweetException;

	public ArrayList<HWStudentWorksDTO> loadStudentWorks(String userId, String hwId, int pager, int limit, Context context) throws HttpException, TweetException;

	public ArrayList<HWClassesDTO> loadHWClasses(String userId, Context context) throws HttpException, TweetException;

	public ArrayList<HWClassReceiverDTO> loadHWClassReceivers(String classId, Context context) throws HttpException, TweetException;

	public String sendHomeWorks(String userId, Tweet message, String receiveClass, String receiveUsers, List<String> classroomIds, Context context) throws HttpException, TweetException;

	public boolean markStar(String userId, String id, int flag, Context context) throws HttpException, TweetException;

	public ArrayList<HWClassReceiverDTO> searchReceiver(String userId, String keyName, Context context) throws HttpException, TweetException;
}
