/*
 * A bottom-sheet dialog that lists the .ttf and .otf files in the font directory, with a "Default"
 * entry kept at index 0, and lets the user pick, add or delete a font. The dialog and its inner
 * FontAdapter share one list, because the adapter keeps the same fontArray reference it was built
 * with. They also share the selection fields sFontName and prevFontName. A tap on a row updates
 * both fields, redraws the highlight on every row through the "selection" payload, and passes the
 * name to the host through setDialogTypeface. The context must be a DecoAddActivity, because
 * several handlers cast it to that type.
 */
package com.priviria.diary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.decodiary.R;
import com.priviria.dialog.PremiumFontDialog;
import com.priviria.lib.SwitchButton;
import com.priviria.utils.PathUtils;
import com.priviria.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BottomUserFont extends Dialog
{
	/**
	 * sFontName is the current selection and prevFontName is the one chosen before the latest tap;
	 * the delete handler uses it to fall back. Both start as the saved name.
	 */
	private String sFontName, prevFontName;
	private ArrayList<String> fontArray = new ArrayList<>();
	private Context context;
	private FontAdapter fontAdapter;
	private RecyclerView recyclerView;
	
	public BottomUserFont(Context context, String saveFontName)
	{
		super(context, R.style.BottomPager);
		this.context = context;
		this.sFontName = saveFontName;
		this.prevFontName = saveFontName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utils.darkThemeNavigationBarColor(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deco_bottom_font);
		getWindow().getAttributes().windowAnimations = R.style.BottomPagerAnimation;
		
		initUI();
	}
	
	private void initUI()
	{
		recyclerView = findViewById(R.id.font_list);
		
		// Picking a file is left to the host activity's selectSafFile.
		findViewById(R.id.font_add).setOnClickListener(v ->
		{
			((DecoAddActivity)context).selectSafFile();
		});
		
		findViewById(R.id.font_delete).setOnClickListener(v ->
		{
			// "Default" has no file behind it, so there is nothing to delete. This test is
			// case-sensitive, while the row highlight compares names ignoring case.
			if (sFontName.equals("Default"))
			{
				return;
			}
			
			// If any page uses the font, the dialog built with that count is shown and nothing is
			// deleted. Otherwise the name-based dialog asks for confirmation, and the file is
			// removed on dismiss only when isDelete() is true.
			int usePage = Utils.db.getUseFontCount(sFontName);
			
			if (usePage > 0)
			{
				PremiumFontDialog fontDialog = new PremiumFontDialog(context, usePage);
				fontDialog.show();
			}
			else
			{
				PremiumFontDialog fontDialog = new PremiumFontDialog(context, sFontName);
				fontDialog.setOnDismissListener(dialog ->
				{
					if (fontDialog.isDelete())
					{
						PathUtils.DeleteFile(PathUtils.DIRECTORY_FONT + sFontName);
						if (fontAdapter != null)
						{
							fontAdapter.removeItem(sFontName);
							// Falls back to "Default" when the deleted font was the one selected before.
							sFontName = prevFontName.equals(sFontName) ? "Default" : prevFontName;
							// Every row is rebound with the "selection" payload, so only the
							// highlight is refreshed and typefaces are not loaded again from disk.
							fontAdapter.notifyItemRangeChanged(0, fontAdapter.getItemCount(), "selection");
							((DecoAddActivity)context).setDialogTypeface(sFontName);
						}
					}
				});
				fontDialog.show();
			}
		});
		
		findViewById(R.id.font_help).setOnClickListener(v ->
		{
			PremiumFontDialog fontDialog = new PremiumFontDialog(context);
			fontDialog.show();
		});
		
		findViewById(R.id.font_container).setOnClickListener(v -> dismiss());
		
		// The keep-font switch appears only in modes 0 and 10. Its value is stored under
		// "keepUserFont" and is read later by saveUserFontBgAttr.
		if (((DecoAddActivity)context).mode == 0 || ((DecoAddActivity)context).mode == 10)
		{
			boolean isKeep = Utils.pref.getBoolean("keepUserFont", false);
			SwitchButton keepFontSwitch = findViewById(R.id.keepFont_switch);
			keepFontSwitch.setChecked(isKeep);
			keepFontSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
			{
				Utils.savePrefs("keepUserFont", isChecked);
			});
		}
		else
		{
			findViewById(R.id.keepFont_switch_layout).setVisibility(View.GONE);
		}
		
		// The directory is created on first use, so that listFiles has a real directory to read.
		File directory = new File(PathUtils.DIRECTORY_FONT);
		
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		
		populateFileList(directory);
		
		// With no font files, no adapter is created and fontAdapter stays null until safAddFont
		// adds the first files. That is why the delete path checks it for null. "Default" is added
		// only when at least one file exists.
		if (!fontArray.isEmpty())
		{
			sortFontArray(fontArray);
			fontArray.add(0, "Default");
			setFontList();
		}
		else
		{
			recyclerView.setVisibility(View.GONE);
			findViewById(R.id.keepFont_switch_layout).setVisibility(View.GONE);
			findViewById(R.id.font_empty).setVisibility(View.VISIBLE);
		}
	}
	
	private void setFontList()
	{
		fontAdapter = new FontAdapter(fontArray);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.setAdapter(fontAdapter);
	}
	
	private void populateFileList(File directory)
	{
		// listFiles returns null when the path is not a readable directory. That case, an empty
		// folder and subdirectories all add nothing.
		File[] fileList = directory.listFiles();
		
		if (fileList != null && fileList.length > 0)
		{
			for (File file : fileList)
			{
				if (file.isDirectory())
				{
					continue;
				}
				else
				{
					fileList2Array(file);
				}
			}
		}
	}
	
	private void fileList2Array(File file)
	{
		String fileName;
		
		if (file == null)
		{
			return;
		}
		
		fileName = file.getName();
		
		try
		{
			// The extension check ignores case, so "a.TTF" is kept. A name for which getExtension
			// throws StringIndexOutOfBoundsException is simply left out.
			if (PathUtils.getExtension(fileName).equalsIgnoreCase(".ttf") || PathUtils.getExtension(fileName).equalsIgnoreCase(".otf"))
			{
				fontArray.add(fileName);
			}
		}
		catch (StringIndexOutOfBoundsException e)
		{
		
		}
	}
	
	private void sortFontArray(ArrayList<String> ary)
	{
		// Sorting ignores case, so ["b.ttf","A.otf"] becomes ["A.otf","b.ttf"].
		Collections.sort(ary, (s1, s2) -> s1.compareToIgnoreCase(s2));
	}
	
	/**
	 * The current selection is written to "userFont" only while the keep switch is on; otherwise
	 * that preference stays as it was.
	 */
	public void saveUserFontBgAttr()
	{
		boolean isKeep = Utils.pref.getBoolean("keepUserFont", false);
		
		if (isKeep)
		{
			Utils.savePrefs("userFont", sFontName);
		}
	}
	
	/**
	 * Adds names not already present (exact match), then sorts again. The sort can move "Default"
	 * out of first place: ["Default","b.ttf"] plus "a.ttf" sorts to ["a.ttf","b.ttf","Default"].
	 * So "Default" is moved back to index 0, or put there when the sheet opened with no fonts.
	 */
	public void safAddFont(ArrayList<String> paths)
	{
		for (String path : paths)
		{
			// A name already in the list, by exact match, is not added a second time.
			if (!fontArray.contains(path))
			{
				fontArray.add(path);
			}
		}
		
		if (!fontArray.isEmpty())
		{
			sortFontArray(fontArray);
			final int idx = fontArray.indexOf("Default");
			if (idx != -1)
			{
				fontArray.remove(idx);
			}
			fontArray.add(0, "Default");
			// An existing adapter already shares fontArray, so it only needs a full refresh.
			// Otherwise the adapter is built now and the empty-state views set in initUI are
			// reversed.
			if (fontAdapter != null)
			{
				fontAdapter.notifyDataSetChanged();
			}
			else
			{
				setFontList();
				recyclerView.setVisibility(View.VISIBLE);
				findViewById(R.id.font_empty).setVisibility(View.GONE);
				if (((DecoAddActivity)context).mode == 0 || ((DecoAddActivity)context).mode == 10)
				{
					findViewById(R.id.keepFont_switch_layout).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	public class FontAdapter extends RecyclerView.Adapter<FontAdapter.ItemViewHolder>
	{
		private ArrayList<String> items;
		
		public FontAdapter(ArrayList<String> items)
		{
			this.items = items;
		}
		
		@Override
		public FontAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.deco_bottom_font_item, parent, false);
			return new ItemViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(FontAdapter.ItemViewHolder itemViewHolder, int position)
		{
			String fontName = items.get(position);
			
			// Row 0 is always "Default", so it shows the localized label in the system typeface
			// instead of loading a file.
			if (position == 0)
			{
				itemViewHolder.fontName.setText(context.getString(R.string.diary_42));
				
				itemViewHolder.fontName.setTypeface(Typeface.DEFAULT);
			}
			else
			{
				itemViewHolder.fontName.setText(fontName);
				
				Typeface typeface = Typeface.DEFAULT;
				// The typeface is read from disk on every full bind. A missing file or a failed
				// createFromFile leaves Typeface.DEFAULT.
				File file = new File(PathUtils.DIRECTORY_FONT + fontName);
				
				if (file.exists())
				{
					try
					{
						typeface = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + fontName);
					}
					catch (Exception ignored)
					{
					
					}
				}
				
				itemViewHolder.fontName.setTypeface(typeface);
			}
			
			itemViewHolder.itemView.setSelected(fontName.equalsIgnoreCase(sFontName));
		}
		
		@Override
		public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads)
		{
			// With no payload this is a full bind. With the "selection" payload only the selected
			// state is reset, comparing names ignoring case.
			if (payloads.isEmpty())
			{
				onBindViewHolder(holder, position);
			}
			else
			{
				for (Object payload : payloads)
				{
					if (payload instanceof String && TextUtils.equals((String)payload, "selection"))
					{
						String fontName = items.get(position);
						holder.itemView.setSelected(fontName.equalsIgnoreCase(sFontName));
					}
				}
			}
		}
		
		@Override
		public int getItemCount()
		{
			return items.size();
		}
		
		public void addItem(int index, String font)
		{
			items.add(index, font);
			notifyItemInserted(index);
		}
		
		public void removeItem(String font)
		{
			// The position is found by name, and the same index is then used both to remove the
			// item and to notify the RecyclerView.
			int index = items.indexOf(font);
			items.remove(index);
			notifyItemRemoved(index);
		}
		
		public class ItemViewHolder extends RecyclerView.ViewHolder
		{
			TextView fontName;
			
			private ItemViewHolder(View itemView)
			{
				super(itemView);
				fontName = itemView.findViewById(R.id.font_name);
				
				itemView.setOnClickListener(v ->
				{
					// Tapping the row that is already selected does nothing, so prevFontName keeps
					// the earlier choice. Otherwise the old selection becomes prevFontName before
					// the new one is stored.
					int position = getAbsoluteAdapterPosition();
					String fn = items.get(position);
					if (fn.equalsIgnoreCase(sFontName)) return;
					prevFontName = sFontName;
					sFontName = fn;
					notifyItemRangeChanged(0, getItemCount(), "selection");
					((DecoAddActivity)context).setDialogTypeface(sFontName);
				});
			}
		}
	}
}
