/*
 * Supplies the rows of a list of about entries. Each row shows an item's title, content text and
 * icon, all read from the list passed in at construction. A row is inflated once and then reused,
 * with a holder kept in its view tag. The row background comes from a constant read at
 * construction: transparent when that constant is true, white otherwise.
 */
package com.ixlerio.radio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlerio.radio.R;
import com.ixlerio.radio.constanst.IMyRadiosConstants;
import com.ixlerio.radio.object.AboutUsObject;

import java.util.ArrayList;

public class AboutUsAdapter extends BaseAdapter implements IMyRadiosConstants {
	public static final String TAG = AboutUsAdapter.class.getSimpleName();
	private Context mContext;
	private ArrayList<AboutUsObject> listAboutObjects;
	/**
	 * Copied from USE_BACKGROUND once, so every row this adapter builds gets the same background.
	 */
	private final boolean isHasBg;

	public AboutUsAdapter(Context mContext, ArrayList<AboutUsObject> listAboutObjects) {
		this.mContext = mContext;
		this.listAboutObjects = listAboutObjects;
		isHasBg = USE_BACKGROUND;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		if (listAboutObjects != null) {
			return listAboutObjects.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (listAboutObjects != null) {
			return listAboutObjects.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Rows have no ids of their own, so the position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup viewGroup) {

		ViewHolder mHolder = null;
		// A reused row already carries its holder in the tag. A new row is inflated and tagged so
		// that later calls can reuse it.
		if (rowView == null) {
			mHolder = new ViewHolder();
			// If it's not recycled, initialize some attributes
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_about_us, null);
			rowView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) rowView.getTag();
		}
		mHolder.mTvName = (TextView) rowView.findViewById(R.id.tv_name);
		mHolder.mTvContent = (TextView) rowView.findViewById(R.id.tv_content);
		mHolder.mImgIcon = (ImageView) rowView.findViewById(R.id.img_icon);
		mHolder.mLayoutRoot = (RelativeLayout) rowView.findViewById(R.id.layout_root);
		
		AboutUsObject object = listAboutObjects.get(position);
		mHolder.mTvName.setText(object.getTitle());
		if (isHasBg) {
			mHolder.mLayoutRoot.setBackgroundColor(Color.TRANSPARENT);
		} else {
			mHolder.mLayoutRoot.setBackgroundColor(Color.WHITE);
		}
		mHolder.mTvContent.setText(object.getContent());
		mHolder.mImgIcon.setImageResource(object.getIconRes());
		return rowView;

	}

	/**
	 * Holds the row's child views so each bind can reach them through the row's tag.
	 */
	private static class ViewHolder {
		public TextView mTvName;
		public ImageView mImgIcon;
		public TextView mTvContent;
		public RelativeLayout mLayoutRoot;
	}

}
