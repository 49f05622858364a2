// Stand-in for the searchable spinner library (not served): a Spinner that, on a
// tap, lists its adapter's items under a search field and selects the one picked.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class SearchableSpinner extends Spinner implements View.OnTouchListener
{
	public SearchableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP || getAdapter() == null)
			return true;
		final List<String> items = new ArrayList<>();
		for (int i = 0; i < getAdapter().getCount(); i++)
			items.add(String.valueOf(getAdapter().getItem(i)));
		final ArrayAdapter<String> shown = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1,
				new ArrayList<>(items));
		EditText search = new EditText(getContext());
		search.setHint(android.R.string.search_go);
		ListView list = new ListView(getContext());
		list.setAdapter(shown);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(search);
		layout.addView(list);
		final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(layout).show();
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.clear();
				for (String item : items)
					if (item.toLowerCase().contains(s.toString().toLowerCase()))
						shown.add(item);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSelection(items.indexOf(shown.getItem(position)));
				dialog.dismiss();
			}
		});
		return true;
	}
}
