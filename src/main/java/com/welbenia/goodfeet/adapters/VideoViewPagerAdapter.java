/*
 * Shows videos in a ViewPager, two per page, where each page is inflated from one layout with four
 * slots of which only the filled ones are shown. The constructor splits the list into pageData
 * once; instantiateItem fills a new page from it and uses the page view itself as the pager's key,
 * which isViewFromObject compares by identity and destroyItem removes. Tapping an entry of type
 * VIDEO opens VideoPlayerActivity with the entry's URL, and any other type opens the URL in a
 * WebDialogFragment.
 */
package com.welbenia.goodfeet.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.VideoPlayerActivity;
import com.welbenia.goodfeet.fragments.WebDialogFragment;
import com.welbenia.goodfeet.models.Video;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class VideoViewPagerAdapter extends PagerAdapter {
	/**
	 * Must stay at most four, the number of slots setPageData looks up; a larger page would index
	 * past the slot list.
	 */
	public static final int ITEM_PER_PAGE = 2;

	private Context mContext;
	private ArrayList<ArrayList<Video>> pageData = new ArrayList<ArrayList<Video>>();
	private LayoutInflater mLayoutInflater;

	public VideoViewPagerAdapter(Context context, List<Video> videos) {
		this.mContext = context;
		this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rounds up: 5 videos make 3 pages holding 2, 2 and 1; no videos make no pages and a count
		// of zero.
		int totalPages = videos.size() / ITEM_PER_PAGE;
		if (videos.size() % ITEM_PER_PAGE != 0) {
			totalPages += 1;
		}

		for (int i = 0; i < totalPages; i++) {
			ArrayList<Video> pageVideos = new ArrayList<Video>();
			for (int j = 0; j < ITEM_PER_PAGE; j++) {
				int index = i * ITEM_PER_PAGE + j;
				if (index < videos.size()) {
					pageVideos.add(videos.get(index));
				}
			}
			pageData.add(pageVideos);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching so it can be added to the container explicitly below and then
		// returned as the page key.
		LinearLayout viewLayout = (LinearLayout) mLayoutInflater.inflate(R.layout.layout_video_viewpager, container, false);

		// Set page data
		setPageData(viewLayout, position);

		container.addView(viewLayout);
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return pageData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	/**
	 * Set content of each page
	 * @param viewLayout
	 */
	private void setPageData(LinearLayout viewLayout, int position) {
		// Slots are hidden first so a short last page shows only the slots it fills.
		ArrayList<RelativeLayout> views = new ArrayList<RelativeLayout>();
		views.add((RelativeLayout) viewLayout.findViewById(R.id.view1));
		views.add((RelativeLayout) viewLayout.findViewById(R.id.view2));
		views.add((RelativeLayout) viewLayout.findViewById(R.id.view3));
		views.add((RelativeLayout) viewLayout.findViewById(R.id.view4));

		// Hide all
		for(RelativeLayout view : views) {
			view.setVisibility(View.GONE);
		}

		ArrayList<Video> videos = pageData.get(position);
		for(int i=0; i<videos.size(); i++) {
			// Declared final so the click listener below can read it.
			final Video video = videos.get(i);			
			RelativeLayout view = views.get(i);
			view.setVisibility(View.VISIBLE);
			TextView txtTitle = (TextView)view.findViewById(R.id.txt_title);
			ImageView imgThumb = (ImageView)view.findViewById(R.id.img_thumb);

			// Show the play icon only for videos
			if (video.getType() == Video.Type.VIDEO){
				view.findViewById(R.id.img_play).setVisibility(View.VISIBLE);
			}
			else
			{
				view.findViewById(R.id.img_play).setVisibility(View.GONE);
			}
				

			txtTitle.setText(video.getTitle());
			// A null thumbnail skips Picasso, leaving the slot's image as the layout sets it.
			if (video.getThumb() != null) {
				// fit() sizes the load to the image view and centerInside keeps the whole picture
				// visible inside it.
				Picasso.with(mContext).load(video.getThumb()).fit().centerInside().into(imgThumb);
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (video.getType() == Video.Type.VIDEO) {
						Intent intent = new Intent(mContext, VideoPlayerActivity.class);
						// The player receives the URL under the key "video_url".
						intent.putExtra("video_url",video.getUrl());
						mContext.startActivity(intent);
					} else {
						// Show Web
						showWebDialog(video.getUrl());
					}
				}
			});
		}
	}

	private void showWebDialog(String url) {
		// The cast requires the adapter's context to be a FragmentActivity; any other context
		// throws ClassCastException here.
		FragmentManager fragmentManager = ((FragmentActivity) mContext).getSupportFragmentManager();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag(WebDialogFragment.FRAGMENT_TAG);
		// Removing an earlier dialog with the same tag in the same transaction keeps just one web
		// dialog open.
		if (prev != null) {
			ft.remove(prev);
		}

		WebDialogFragment newFragment = WebDialogFragment.newInstance(url);
		// show adds the fragment under the tag and commits the transaction.
		newFragment.show(ft, WebDialogFragment.FRAGMENT_TAG);
	}
}
