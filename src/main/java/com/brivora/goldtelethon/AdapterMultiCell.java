/*
 * Binds three parallel lists by position to rows inflated from adapter_multi_cell: the main texts,
 * the logo image addresses and, optionally, the top texts. getCount follows texts alone, so logos
 * and any topTexts must hold at least as many entries. getView reuses convertView when the list
 * passes one, and then sets every label again.
 */
package com.brivora.goldtelethon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row a text, with its logo beside it. With a second list of texts, each row shows that text
 * above its first one.
 */
public class AdapterMultiCell extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<String> texts;
	private final ArrayList<String> logos;
	/**
	 * Null hides the top label on every row.
	 */
	private final ArrayList<String> topTexts;
	/**
	 * When true, each row's main label is set to size 22, in scaled pixels by default.
	 */
	private final boolean largeText;

	public AdapterMultiCell(Context context, ArrayList<String> texts,
			ArrayList<String> logos, boolean largeText) {
		this(context, texts, logos, largeText, null);
	}

	public AdapterMultiCell(Context context, ArrayList<String> texts,
			ArrayList<String> logos, boolean largeText, ArrayList<String> topTexts) {
		inflater = LayoutInflater.from(context);
		this.texts = texts;
		this.logos = logos;
		this.largeText = largeText;
		this.topTexts = topTexts;
	}

	@Override
	public int getCount() {
		// logos and topTexts are read at the same positions, so a shorter list makes getView throw
		// IndexOutOfBoundsException.
		return texts.size();
	}

	@Override
	public Object getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(
				R.layout.adapter_multi_cell, parent, false);
		TextView text = (TextView) row.findViewById(R.id.lbl_cell_text);
		TextView topText = (TextView) row.findViewById(R.id.lbl_cell_top);
		text.setText(texts.get(position));
		if (largeText)
			text.setTextSize(22);
		// Both branches set the visibility, so a recycled row does not keep the state it had for
		// an earlier position.
		if (topTexts != null) {
			topText.setVisibility(View.VISIBLE);
			topText.setText(topTexts.get(position));
		} else
			topText.setVisibility(View.GONE);
		// Uses the shared loader that Define.onCreate initialises when the process starts.
		Define.imageLoader.displayImage(logos.get(position),
				(ImageView) row.findViewById(R.id.img_logo));
		return row;
	}
}
