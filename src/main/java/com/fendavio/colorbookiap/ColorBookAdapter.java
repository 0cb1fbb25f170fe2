/*
 * Builds the colouring-book gallery pages. The constructor reads the item list once through
 * ColorBookReader, and getView turns each position into an ImageView showing that item's full
 * picture. Both the picture and the page size depend on AppConfig.deviceType, so it must be set
 * before the first getView. Views are recycled through a ViewHolder kept as the view's tag.
 */
package com.fendavio.colorbookiap;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.halib.CachedBitmapDrawable;
import kr.co.sysavan.halib.ImageCacheManager;

public class ColorBookAdapter extends BaseAdapter  {
	private Activity activity;
	private Context context;
	private ViewHolder viewHolder;
	private ColorBookReader reader;
	private ColorBookReader.ColorBookItem currentItem;
	private List items;
	private int itemCount;
	private ImageView[] images;
	private LayoutInflater inflater;
	private List<WeakReference<View>> views;
	private int resourceId;
	
	public ColorBookAdapter(Activity act) {
		super();
		
		activity = act;
		context = activity.getBaseContext();
		reader = new ColorBookReader(act);
		items = reader.getItems();
		itemCount = items.size();
		// The array is sized to the item count and getCount returns its length, so the gallery
		// shows exactly as many pages as there were entries at construction.
		images = new ImageView[itemCount];
		inflater = act.getLayoutInflater();
		views = new ArrayList<WeakReference<View>>();
	}
	public int getCount() {
		return images.length;
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int width = 0;
		int height = 0;
		
		// Base page sizes are 510x325 on pads and 440x605 on phones, multiplied by AppHelper's
		// scales; for example, a width scale of 2.0 makes a pad page 1020 px wide.
		if(AppConfig.deviceType.equals("PAD")) {
			width = (int)(510.0f * AppHelper.getWidthScale());
			height = (int)(325.0f * AppHelper.getHeightScale());	
		} else {
			width = (int)(440.0f * AppHelper.getWidthScale());
			height = (int)(605.0f * AppHelper.getHeightScale());
		}				
		if (convertView == null) {
			convertView = inflater.inflate(LayoutIds.colorbookitem, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(ViewIdResources.item);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}		
		viewHolder.imageView.setTag(position);
		
		currentItem = (ColorBookReader.ColorBookItem) items.get(position);				
		// The drawable name is the item's localpath_bg_full value with a pad_ or phone_ prefix, so
		// "cat" becomes "pad_cat". getIdentifier returns 0 when no drawable has that name.
		String imageName = AppConfig.deviceType.equals("PAD") ? "pad_" + currentItem.fullImageName : "phone_" + currentItem.fullImageName;
		resourceId =  context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
		
		viewHolder.imageView.setImageDrawable(CachedBitmapDrawable.create(ImageCacheManager.getInstance(),
				context.getResources()	, resourceId, false, true));
		
		viewHolder.imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
		viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);	
		
		// Every call adds an entry, including for recycled views, so this list grows with each
		// bind.
		views.add(new WeakReference<View>(convertView));
			
		return convertView;
	}		
	class ViewHolder {
		ImageView imageView = null;
	}
}
