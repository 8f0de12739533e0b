/*
 * Homework recipient that can be parceled between Android components or Java-serialized, with a
 * mutable selected flag for pick lists. Equality and hash code depend only on uid. Two entries for
 * the same student with different class or selection state therefore count as one in sets and
 * maps, and HashSet lookups still work after setSelected.
 */
package cn.com.melrolix.qidian.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 作业接收者（学生），按uid判等
 */
public class HWClassReceiverDTO implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private String uid;
	private String name;
	private String className;
	private String classId;
	private boolean selected;

	public String getUid() { return uid; }
	public String getName() { return name; }
	public String getClassName() { return className; }
	public String getClassId() { return classId; }
	public void setClassId(String classId) { this.classId = classId; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HWClassReceiverDTO)) {
			return false;
		}
		String other = ((HWClassReceiverDTO) o).uid;
		// Two null uids count as equal. Name, class and selection are ignored.
		return uid == null ? other == null : uid.equals(other);
	}

	@Override
	public int hashCode() {
		// A null uid hashes to 0, which matches equals treating null uids as equal.
		return uid == null ? 0 : uid.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(name);
		dest.writeString(className);
		dest.writeString(classId);
		// selected is stored as 1 or 0 and read back with == 1. CREATOR reads uid, name,
		// className, classId, selected in this same order.
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<HWClassReceiverDTO> CREATOR = new Parcelable.Creator<HWClassReceiverDTO>() {
		@Override
		public HWClassReceiverDTO createFromParcel(Parcel in) {
			HWClassReceiverDTO dto = new HWClassReceiverDTO();
			dto.uid = in.readString();
			dto.name = in.readString();
			dto.className = in.readString();
			dto.classId = in.readString();
			dto.selected = in.readInt() == 1;
			return dto;
		}

		@Override
		public HWClassReceiverDTO[] newArray(int size) {
			return new HWClassReceiverDTO[size];
		}
	};
}
