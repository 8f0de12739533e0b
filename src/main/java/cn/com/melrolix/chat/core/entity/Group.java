/*
 * Persistent friend group in t_group that holds only its UUID-generated key, readable through
 * getId but with no setter.
 */
package cn.com.melrolix.chat.core.entity;

import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.Table;

import java.io.Serializable;

/**
 * 好友组 (t_group)，Contact.group 指向它
 */
@Table(name = "t_group")
public class Group implements Serializable {

	private static final long serialVersionUID = 5062318877912375840L;

	/**
	 * The key is filled by the ORM's UUID strategy, since no setter exists.
	 */
	@Id
	@GeneratedValue(strategy = GeneratedType.UUID)
	private String id;

	public String getId() {
		return id;
	}
}
