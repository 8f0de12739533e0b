/*
 * Adds display data to a Tweet: author name, dateline, likes and their count, the loved flag, the
 * data type and a referenced tweet. Pictures and voice are decoded lazily from picturesJson and
 * voiceJson with an @Expose-only Gson and cached in transient fields, so they are rebuilt after
 * deserialization. Identity depends on the tweet id alone.
 */
package cn.com.melrolix.qidian.model;

import cn.com.melrolix.qidian.entity.LikeUser;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.tweet.entity.Tweet;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.model.FoxAudio;
import com.cysano.foxutils.model.FoxBitmap;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面用的动态：作者与时间，图片由 picturesJson、语音由 voiceJson 解出，赞的状态，转发的原动态
 */
public class TweetItem extends Tweet {

	private static final long serialVersionUID = 4370588113452964418L;

	private String name;
	private long dateline;
	private transient List<FoxBitmap> pictures;
	private transient FoxAudio voice;
	private MediaState voiceState;
	/**
	 * Starts as an empty list rather than null.
	 */
	private List<LikeUser> likeUsers = new ArrayList<LikeUser>();
	private int praiseCount;
	private boolean love;
	private String dataType; // type_tweet 动态，type_square 广场
	private String pictureOriginJson;
	private TweetItem referedTweet;
	private String none; // 原动态已删除时的提示

	public FoxAudio getVoice() {
		// Decodes only when voiceJson is JSON; otherwise it returns null and tries again on the
		// next call.
		if (voice == null && StringUtils.isJson(getVoiceJson())) {
			voice = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(getVoiceJson(), FoxAudio.class);
			// 与私信语音一样存为音频目录下的amr文件
			voice.setSuffix("amr");
			// Suffix and path are set after decoding, so they override whatever the JSON carried.
			voice.setFilePath(Constants.buildAudioPath());
		}
		return voice;
	}

	public List<FoxBitmap> getPictures() {
		if (pictures == null) {
			// Non-JSON picturesJson caches an empty list; either way the parse happens only once.
			pictures = StringUtils.isJson(getPicturesJson()) ? new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
					.<List<FoxBitmap>> fromJson(getPicturesJson(), new TypeToken<List<FoxBitmap>>() {
					}.getType()) : new ArrayList<FoxBitmap>();
		}
		return pictures;
	}

	public String getName() {
		return name;
	}

	public long getDateline() {
		return dateline;
	}

	public MediaState getVoiceState() {
		return voiceState;
	}

	public void setVoiceState(MediaState voiceState) {
		this.voiceState = voiceState;
	}

	public List<LikeUser> getLikeUsers() {
		return likeUsers;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public boolean isLove() {
		return love;
	}

	public void setLove(boolean love) {
		this.love = love;
	}

	public String getDataType() {
		return dataType;
	}

	public String getPictureOriginJson() {
		return pictureOriginJson;
	}

	public TweetItem getReferedTweet() {
		return referedTweet;
	}

	public void setNone(String none) {
		this.none = none;
	}

	/**
	 * Carries only the id, the words and the raw pictures and voice JSON; the display fields are
	 * dropped.
	 */
	public Tweet toTweet() {
		Tweet tweet = new Tweet();
		tweet.setId(getId());
		tweet.setEditorWords(getEditorWords());
		tweet.setPicturesJson(getPicturesJson());
		tweet.setVoiceJson(getVoiceJson());
		return tweet;
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Equality and hash follow the id only, so two items for the same tweet are equal even
		// when their likes or states differ; a subclass instance never equals a TweetItem.
		if (obj == null || getClass() != obj.getClass())
			return false;
		TweetItem other = (TweetItem) obj;
		return getId() == null ? other.getId() == null : getId().equals(other.getId());
	}
}
