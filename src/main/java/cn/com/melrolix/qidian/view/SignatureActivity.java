package cn.com.melrolix.qidian.view;

import cn.dorrolor.foxioc.view.FoxIocActivity;

public class SignatureActivity extends FoxIocActivity {

	public static final String TYPE = "type";
	public static final String ROLE = "role";
	public static final String FRIEND_ID = "friend_id";
	public static final String ISADDED = "is_added";
	public static final String New_Friend = "new_friend";

	public static final String TYPE_SELF = "self";
	public static final String TYPE_FRIEND = "friend";
	public static final String TYPE_STRANGER = "stranger";

	public static final int ADD_FRIEND_FORRESULT = 11;
	public static final int AGREE_FRIEND_FORRESULT = 12;

}
