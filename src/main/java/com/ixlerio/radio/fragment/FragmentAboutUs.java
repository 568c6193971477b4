/*
 * Builds and shows the about list. On first start it turns the constant arrays into row objects,
 * hands them to AboutUsAdapter and listens for taps. A tap either starts an email to the contact
 * address or opens ShowUrlActivity with the row's link and title. The row list is owned here and
 * cleared when the fragment is destroyed.
 */
package com.ixlerio.radio.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlerio.radio.MainActivity;
import com.ixlerio.radio.R;
import com.ixlerio.radio.ShowUrlActivity;
import com.ixlerio.radio.adapter.AboutUsAdapter;
import com.ixlerio.radio.constanst.IMyRadiosConstants;
import com.ixlerio.radio.object.AboutUsObject;
import com.ypyproductions.utils.DirectionUtils;
import com.ypyproductions.utils.ShareActionUtils;
import com.ypyproductions.utils.StringUtils;

import java.util.ArrayList;

public class FragmentAboutUs extends Fragment implements IMyRadiosConstants {
	public static final String TAG = FragmentAboutUs.class.getSimpleName();
	private View mRootView;
	private ListView mListViewAbout;
	private MainActivity mContext;
	private AboutUsAdapter mAboutUsAdapter;
	private ArrayList<AboutUsObject> mListAboutObjects = new ArrayList<AboutUsObject>();
	/**
	 * Set on the first onStart so the list is built only once. Without it, each return to the
	 * screen would append another full set of rows.
	 */
	private boolean isFindView;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_about_us, container,
				false);
		return mRootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart comes after onCreateView, so mRootView is already inflated when findView reads
		// from it.
		if (!isFindView) {
			isFindView = true;
			findView();
		}
	}

	private void findView() {
		mContext = (MainActivity) getActivity();
		mListViewAbout = (ListView) mRootView.findViewById(R.id.list_abouts);
		// The count comes from the content array, so the icon, title and link arrays need at least
		// as many entries. With five entries, rows 0 to 4 are built.
		int length = LIST_CONTENT_ABOUTS.length;
		for (int i = 0; i < length; i++) {
			String link = LIST_LINK_ABOUTS[i];
			String title = mContext.getString(LIST_TITLE_ABOUTS[i]);
			String content = mContext.getString(LIST_CONTENT_ABOUTS[i]);
			AboutUsObject object = new AboutUsObject(LIST_ICON_ABOUTS[i],link,title,content);
			mListAboutObjects.add(object);
		}
		mAboutUsAdapter = new AboutUsAdapter(mContext, mListAboutObjects);
		mListViewAbout.setAdapter(mAboutUsAdapter);
		
		mListViewAbout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AboutUsObject object = mListAboutObjects.get(position);
				String link = object.getLink();
				// A row whose link is empty does nothing on tap.
				if (StringUtils.isEmptyString(link)) {
					return;
				}
				if(link.equals("Email")){
					// Only the recipient is filled in; the subject and body are left empty.
					ShareActionUtils.shareViaEmail(mContext, YOUR_EMAIL_CONTACT, "", "");
				}else{
					Intent intent = new Intent(mContext,ShowUrlActivity.class);
					intent.putExtra(KEY_URL, object.getLink());
					intent.putExtra(KEY_HEADER, object.getTitle());
					DirectionUtils.changeActivity(mContext,
							R.anim.slide_in_from_right,
							R.anim.slide_out_to_left, false, intent);
				}
				

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mListAboutObjects != null) {
			mListAboutObjects.clear();
			mListAboutObjects = null;
		}
	}
}
