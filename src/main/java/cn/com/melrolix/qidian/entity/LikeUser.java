/*
 * Serializable record of a liking user whose equality and hash depend only on id. Two entries with
 * the same id therefore collapse into one in a set, even if their names or roles differ. A null id
 * equals only another null id and hashes to 0.
 */
package cn.com.melrolix.qidian.entity;

import java.io.Serializable;

/**
 * 点赞的人，按id区分
 */
public class LikeUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String role;

	public LikeUser(String id, String name, String role) {
		this.id = id;
		this.name = name;
		this.role = role;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LikeUser other = (LikeUser) obj;
		return id == null ? other.id == null : id.equals(other.id);
	}
}
