/*
 * Class that homework can be assigned to, parcelable so it can be passed between Android
 * components. count, selected and childAll have setters so callers can keep track of a selection
 * on the object.
 */
package cn.com.melrolix.qidian.manager.homeworkdto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 可布置作业的班级；count为已选的接收者数
 */
public class HWClassesDTO implements Parcelable {

	private String id;
	private String name;
	private int count;
	private boolean selected;
	private boolean childAll;

	public String getId() { return id; }
	public String getName() { return name; }
	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public boolean isChildAll() { return childAll; }
	public void setChildAll(boolean childAll) { this.childAll = childAll; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(count);
		dest.writeInt(selected ? 1 : 0);
		// Booleans are written as 1 or 0 ints. CREATOR reads id, name, count, selected, childAll
		// in this order, so a new field must go in the same position in both places.
		dest.writeInt(childAll ? 1 : 0);
	}

	public static final Parcelable.Creator<HWClassesDTO> CREATOR = new Parcelable.Creator<HWClassesDTO>() {
		@Override
		public HWClassesDTO createFromParcel(Parcel in) {
			HWClassesDTO dto = new HWClassesDTO();
			dto.id = in.readString();
			dto.name = in.readString();
			dto.count = in.readInt();
			dto.selected = in.readInt() == 1;
			dto.childAll = in.readInt() == 1;
			return dto;
		}

		@Override
		public HWClassesDTO[] newArray(int size) {
			return new HWClassesDTO[size];
		}
	};
}
