/*
 * Wraps an Account for display, adding a selection flag and a photo decoded from photoJson, and
 * converts back to an Account or to a ContactItem. The constructor copies every account field,
 * then parses photoJson only when StringUtils.isJson accepts it; otherwise photo stays null.
 * Equality and hashing depend on userId alone, so two items for the same user are equal whatever
 * their selection state.
 */
package cn.com.melrolix.qidian.model;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.qidian.entity.Account;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AccountItem extends Account {

	private boolean isSelected;
	private FoxBitmap photo;

	public AccountItem(Account account, boolean isSelected) {
		super();
		this.setId(account.getId());
		this.setPassword(account.getPassword());
		this.setPhotoJson(account.getPhotoJson());
		this.setUsername(account.getUsername());
		this.setName(account.getName());
		this.setOwenerId(account.getOwenerId());
		this.setRole(account.getRole());
		this.setUserId(account.getUserId());
		this.setDirector(account.getDirector());
		this.setSchoolId(account.getSchoolId());
		this.setClassId(account.getClassId());
		this.setStatus(account.getStatus());
		this.setEcampus(account.getEcampus());
		this.setApps(account.getApps());
		this.isSelected = isSelected;
		// excludeFieldsWithoutExposeAnnotation means only FoxBitmap fields marked @Expose are
		// filled from the JSON.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		if (StringUtils.isJson(this.getPhotoJson())) {
			this.photo = gson.fromJson(this.getPhotoJson(), FoxBitmap.class);
		}
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public FoxBitmap getPhoto() {
		return photo;
	}

	/**
	 * Maps role to the contact type and turns the integer director and ecampus values into
	 * booleans, where any nonzero value is true; username, password and the selection flag are not
	 * carried over.
	 */
	public ContactItem toContactItem() {
		Contact contact = new Contact();
		contact.setId(this.getUserId());
		contact.setName(this.getName());
		contact.setType(this.getRole());
		contact.setPhotoJson(this.getPhotoJson());
		contact.setDirector(this.getDirector() != 0);
		contact.setSchoolId(this.getSchoolId());
		contact.setClassId(this.getClassId());
		contact.setStatus(this.getStatus());
		contact.setEcampus(this.getEcampus() != 0);
		contact.setApps(this.getApps());
		return new ContactItem(contact);
	}

	/**
	 * Neither the selection flag nor the decoded photo is copied; the photo survives only as
	 * photoJson.
	 */
	public Account toAccount() {
		Account account = new Account();
		account.setId(this.getId());
		account.setName(this.getName());
		account.setOwenerId(this.getOwenerId());
		account.setPassword(this.getPassword());
		account.setPhotoJson(this.getPhotoJson());
		account.setRole(this.getRole());
		account.setUserId(this.getUserId());
		account.setUsername(this.getUsername());
		account.setDirector(this.getDirector());
		account.setClassId(this.getClassId());
		account.setSchoolId(this.getSchoolId());
		account.setStatus(this.getStatus());
		account.setEcampus(this.getEcampus());
		account.setApps(this.getApps());
		return account;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AccountItem other = (AccountItem) obj;
		// getUserId() must be non-null on this instance for the comparison to run.
		if (!getUserId().equals(other.getUserId()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes userId alone, using 0 for null, so it stays consistent with equals.
		result = prime * result + ((getUserId() == null) ? 0 : getUserId().hashCode());
		return result;
	}

}
