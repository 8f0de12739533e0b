/*
 * Describes one app record persisted to table t_app through foxdb annotations: a UUID-generated
 * string key, a name with two pinyin-derived forms, creation and modification dates, a new-message
 * flag and a start class name. It holds no logic; each field is read and written through a plain
 * getter and setter, and every column except the key is declared non-nullable.
 */
package cn.com.melrolix.chat.core.entity;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "t_app")
public class App implements Serializable {

	/**
	 * Fixed serialization version; changing it makes previously serialized App objects fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -7331998478718663303L;

	/**
	 * The key uses the UUID generation strategy, so it is a String rather than a numeric id.
	 */
	@Id
	@GeneratedValue(strategy = GeneratedType.UUID)
	private String id;

	@Column(nullable = false)
	private String name;

	@Column(nullable = false)
	private String nameQuanPin;

	@Column(nullable = false)
	private String namePinYinHeadChar;

	@Column(nullable = false)
	private Date createDate;

	@Column(nullable = false)
	private Date modifyDate;

	/**
	 * Boxed Boolean, so it is null until set, and unboxing it in a condition then throws
	 * NullPointerException.
	 */
	@Column(nullable = false)
	private Boolean isExistNewMessage;

	@Column(nullable = false)
	private String startClassName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameQuanPin() {
		return nameQuanPin;
	}

	public void setNameQuanPin(String nameQuanPin) {
		this.nameQuanPin = nameQuanPin;
	}

	public String getNamePinYinHeadChar() {
		return namePinYinHeadChar;
	}

	public void setNamePinYinHeadChar(String namePinYinHeadChar) {
		this.namePinYinHeadChar = namePinYinHeadChar;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public Boolean getIsExistNewMessage() {
		return isExistNewMessage;
	}

	public void setIsExistNewMessage(Boolean isExistNewMessage) {
		this.isExistNewMessage = isExistNewMessage;
	}

	public String getStartClassName() {
		return startClassName;
	}

	public void setStartClassName(String startClassName) {
		this.startClassName = startClassName;
	}

}
