package com.welbenia.goodfeet.adapters;

import android.content.ClipData;
import android.content.Context;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.views.EGSDragShadowBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows strings as rows that can be dragged onto each other to reorder them. It keeps the caller's
 * list itself, not a copy, so reordering and clearing change that list.
 */
public class DragAndDropListAdapter extends BaseAdapter {

	private Context mContext;

	private List<String> mList;

	public DragAndDropListAdapter(Context context, List<String> objects) {
		this.mContext = context;
		this.mList = objects;
	}

	/**
	 * This does not call notifyDataSetChanged, so the caller must refresh the list view
	 * afterwards.
	 */
	public void ClearList(){
		mList.clear();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes whenever the list is rearranged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) 
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_single_listitem, parent, false);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.txt_item);

		// Tag the view with its position in the list
		textView.setTag(position);
		textView.setText(mList.get(position));
		// New listeners are set on every bind, so a recycled row never keeps handlers from its
		// previous position.
		textView.setOnTouchListener(new ChoiceTouchListener());
		textView.setOnDragListener(new ChoiceDragListener());
		return convertView;
	}

	public void addItem(String option) {
		mList.add(option);
		notifyDataSetChanged();
	}

	public void removeItem(String option) {
		mList.remove(option);
		notifyDataSetChanged();
	}

	public List<String> getCurrentList() {
		return mList;
	}

	/**
	 * Moves the dragged item to the position of the item it was dropped on.
	 * 
	 * @param draggedView view that was dragged
	 * @param targetView view the drag was dropped on
	 */
	public void rearrangeList(TextView draggedView, TextView targetView) {
		// Items are matched by text, and indexOf finds the first equal string. Both texts must be
		// in the list, and mList must be an ArrayList for the cast below.
		String draggedText = draggedView.getText().toString();
		String targetText = targetView.getText().toString();

		if(!draggedText.equals(targetText))
		{
			if((mList.contains(draggedText)) && (mList.contains(targetText)))
			{
				@SuppressWarnings("unchecked")
				ArrayList<String> tempList = (ArrayList<String>)mList;

				// With [A,B,C,D], dropping B on D removes B to give [A,C,D]. D is at 2, so B is
				// inserted at 2, giving [A,C,B,D]. Dropping A on B removes A to give [B,C,D]; both
				// indexes are 0, so A goes after B, giving [B,A,C,D].
				int draggedIndex = mList.indexOf(draggedText);
				mList.remove(draggedText);

				int targetIndex = mList.indexOf(targetText);

				if(draggedIndex == targetIndex)
				{
					tempList.add(++targetIndex, draggedText);
				}
				else
				{
					tempList.add(targetIndex, draggedText);
				}

				// Refresh the UI
				notifyDataSetChanged();
			}
		}
	}

	private final class ChoiceTouchListener implements View.OnTouchListener 
	{
		private View view;
		private MotionEvent motionEvent;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			this.view = v;
			this.motionEvent = event;

			// Only ACTION_DOWN starts a drag. The row view itself is passed as local state so the
			// drop listener can read its text.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) 
			{
				// Get the text the user is holding			
				TextView holder = (TextView) view;

				//Create a dragshadowbuilder object based on our custom drag shadow view
				EGSDragShadowBuilder shadowBuilder =  new EGSDragShadowBuilder(view);

				// Create a ClipData object holding the item's text
				ClipData data = ClipData.newPlainText(holder.getText().toString(), holder.getText().toString());			

				// Start the drag
				view.startDrag(data//data to be dragged
						, shadowBuilder //drag shadow
						, view//local data about the drag and drop operation
						, 0//no needed flags
						);
				return true;
			}
			else
			{
				return false;
			}

		}
	}

	private class ChoiceDragListener implements View.OnDragListener 
	{

		@Override
		public boolean onDrag(View v, DragEvent event) {
			int dragEvent = event.getAction();
			switch (dragEvent) {
			// v is the row under the drop, and the local state is the row that was dragged.
			case DragEvent.ACTION_DROP:
				/*The dragged item was dropped on this view:
				* move it to this view's position in the list*/
				TextView draggedView = (TextView) event.getLocalState();
				TextView targetView = (TextView) v;

				rearrangeList(draggedView,targetView);
				break;
			default:
				break;
			}
			// Returning true also for ACTION_DRAG_STARTED is what keeps this view receiving the
			// later drag events, including ACTION_DROP.
			return true;
		}
	}
}
