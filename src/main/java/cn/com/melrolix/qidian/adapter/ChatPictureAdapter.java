/*
 * Grid adapter for the pictures of one chat message. Each cell first shows a loading placeholder,
 * then asks the BitmapManager to load the thumbnail URL that Constants builds from host and the
 * FoxBitmap.
 */
package cn.com.melrolix.qidian.adapter;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.utils.Constants;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;

/**
 * 聊天消息中多张图片的网格：显示缩略图
 */
public class ChatPictureAdapter extends BaseAdapter {

	private List<FoxBitmap> pictures;
	private Context context;
	private String host;
	private BitmapManager bitmapManager;

	public ChatPictureAdapter(List<FoxBitmap> pictures, Context context, String host, BitmapManager bitmapManager) {
		this.pictures = pictures;
		this.context = context;
		this.host = host;
		this.bitmapManager = bitmapManager;
	}

	@Override
	public int getCount() {
		// pictures must be non-null; an empty list shows no cells.
		return pictures.size();
	}

	@Override
	public Object getItem(int position) {
		return pictures.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.message_image_item, null);
		}
		ImageView ivPicture = (ImageView) convertView.findViewById(R.id.item_chat_picture);
		// The placeholder is set first so a recycled cell doesn't show the previous picture while
		// the new load runs.
		ivPicture.setImageResource(R.drawable.pic_image_loading_thumb);
		// The image view is passed to the loader, which fills it when the thumbnail is ready.
		bitmapManager.loadBitmap(Constants.buildThumbPictureUrl(host, pictures.get(position)), null, ivPicture, null);
		return convertView;
	}
}
