/*
 * Shows a list of products as rows with category, style and size, each with a delete button, and
 * tracks a single selected row. Selection lives in mBooleanArray, one entry per list index, all
 * false after construction and after every add or remove. setSelectedProduct toggles one index and
 * clears the rest, and getSelectedProduct returns the product at the first true index. The product
 * list is the caller's own list object, shared both ways through the constructor and
 * getCurrentProductList.
 */
package com.welbenia.goodfeet.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.models.Product;

import java.util.List;

public class ProductAdapter extends BaseAdapter {

	private Context mContext;

	private List<Product> mProducts;
	/**
	 * Keyed by list position; keys 0 to count-1 are all put on each rebuild, so size() equals the
	 * product count right after it.
	 */
	private SparseBooleanArray mBooleanArray;

	public ProductAdapter(Context context, List<Product> products) {
		this.mContext = context;
		this.mProducts = products;
		
		// Initial check nothing
		mBooleanArray = new SparseBooleanArray(products.size());
		for (int i=0; i<products.size(); i++) {
			mBooleanArray.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return mProducts.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.layout_item_product, parent, false);
		}

		TextView txtCategory = (TextView)convertView.findViewById(R.id.txt_product);
		TextView txtStyle =(TextView)convertView.findViewById(R.id.txt_style);
		TextView txtSize = (TextView)convertView.findViewById(R.id.txt_size);
		ImageButton btnDeleteProduct = (ImageButton) convertView.findViewById(R.id.btn_Delete);
		// The listener captures this call's position, and a recycled row gets a new listener on
		// every getView, so a tap deletes the row's current position.
		btnDeleteProduct.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeProduct(position);
			}
		});
		btnDeleteProduct.setTag(position);

		Product product = mProducts.get(position);			
		txtCategory.setText(product.getCategory());
		txtStyle.setText(product.getStyle());
		txtSize.setText(product.getSize());

		return convertView;
	}
	
	/**
	 * Reads keys 0 to size-1 in order and returns the first checked one, or null when nothing is
	 * selected.
	 */
	public Product getSelectedProduct() {
		for(int i=0; i<mBooleanArray.size(); i++) {
			boolean checked = mBooleanArray.get(i);
			if (checked) {
				return mProducts.get(i);
			}
		}
		return null;
	}

	/**
	 * Toggle: with index 2 selected, calling with 2 reads true, clears all and stores false,
	 * leaving nothing selected; calling with 1 instead leaves only index 1 selected.
	 */
	public void setSelectedProduct(int position) {
		if (position < 0 || position >= mBooleanArray.size()) {
			return;
		}
		
		boolean checked = mBooleanArray.get(position);
		for(int i=0; i<mBooleanArray.size(); i++) {
			mBooleanArray.put(i, false);
		}
		mBooleanArray.put(position, !checked);
	}


	/**
	 * The selection is rebuilt from scratch to cover the new, longer list, so any earlier
	 * selection is lost.
	 */
	public void addProduct(Product product) {
		mProducts.add(product);

		// Initial check nothing
		mBooleanArray = new SparseBooleanArray(mProducts.size());
		for (int i=0; i<mProducts.size(); i++) {
			mBooleanArray.put(i, false);
		}
	}

	/**
	 * Removes the first element equal to the product at this position, then resets the whole
	 * selection because indices after the removed one shift down by one.
	 */
	public void removeProduct(int position) {
		Product product = mProducts.get(position);
		if (product != null) {
			mProducts.remove(product);
		}
		notifyDataSetChanged();

		// Initial check nothing
		mBooleanArray = new SparseBooleanArray(mProducts.size());
		for (int i=0; i<mProducts.size(); i++) {
			mBooleanArray.put(i, false);
		}
	}
	
	/**
	 * Matches the exact, case-sensitive category text "None", stops at the first match, and
	 * returns false for an empty list.
	 */
	public boolean containsNone() {
		boolean containsNone = false;
		for (Product product : mProducts) {
			if (product.getCategory().equals("None")) {
				containsNone = true;
				break;
			}
		}
		return containsNone;
	}

	/**
	 * Returns the adapter's own list, so edits through it change what the adapter shows without
	 * touching the selection.
	 */
	public List<Product> getCurrentProductList() {
		return mProducts;
	}
}
