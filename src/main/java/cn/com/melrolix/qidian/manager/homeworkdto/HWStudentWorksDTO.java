/*
 * One student's homework submission with a list of Answer attachments. Only the nested Answer is
 * Parcelable. The submission itself and its uid, name, className, count and dateline are not, so
 * those must be passed some other way.
 */
package cn.com.melrolix.qidian.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 一个学生交的作业；count为空表示未交
 */
public class HWStudentWorksDTO {

	private String uid;
	private String name;
	private String className;
	private String count;
	private long dateline;
	private ArrayList<Answer> answers;

	public String getUid() { return uid; }
	public String getName() { return name; }
	public String getClassName() { return className; }
	public String getCount() { return count; }
	public long getDateline() { return dateline; }
	public ArrayList<Answer> getAnswers() { return answers; }

	/**
	 * 答案的一个附件：资源id与类型（picture、voice）
	 */
	public static class Answer implements Parcelable {

		private String id;
		private String type;

		public String getId() { return id; }
		public String getType() { return type; }

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order is id then type, matching createFromParcel.
			dest.writeString(id);
			dest.writeString(type);
		}

		public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
			@Override
			public Answer createFromParcel(Parcel in) {
				Answer answer = new Answer();
				answer.id = in.readString();
				answer.type = in.readString();
				return answer;
			}

			@Override
			public Answer[] newArray(int size) {
				return new Answer[size];
			}
		};
	}
}
