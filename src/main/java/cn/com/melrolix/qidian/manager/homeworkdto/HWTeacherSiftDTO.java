/*
 * Homework filter entry for teachers that holds no fields. It writes nothing to a parcel, and
 * CREATOR always returns a fresh empty instance.
 */
package cn.com.melrolix.qidian.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 按老师筛选作业的一项
 */
public class HWTeacherSiftDTO implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes nothing, matching createFromParcel, which reads nothing.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<HWTeacherSiftDTO> CREATOR = new Parcelable.Creator<HWTeacherSiftDTO>() {
		@Override
		public HWTeacherSiftDTO createFromParcel(Parcel in) {
			return new HWTeacherSiftDTO();
		}

		@Override
		public HWTeacherSiftDTO[] newArray(int size) {
			return new HWTeacherSiftDTO[size];
		}
	};
}
