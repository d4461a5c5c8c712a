/*
 * Stores bookmarks in SharedPreferences as one string, one "url TAB title" line per bookmark,
 * newest first, and drives the dialogs that pick, add and delete them. The constructor loads the
 * list, and every change made through a dialog is saved again at once. Dialog indices map straight
 * onto the in-memory list because getDisplayNames builds labels in list order.
 */
package com.meldatia.app.izoompro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

@SuppressWarnings("Convert2Diamond")
public class BookmarkManager {

	public interface OnUrlSelectedListener {
		public void onUrlSelected(String url);
	}

	public class Bookmark {
		private String url;
		private String title;
		public Bookmark(String url, String title) {
			this.url = url;
			this.title = title;
		}
		public String getLabel() {
			// A title that is blank after trimming falls back to the URL as the label.
			return (title.trim().isEmpty() ? url : title);
		}
		public String getUrl() {
			return url;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		@Override
		public String toString() {
			return url + "\t" + title;
		}
		/**
		 * Parses one stored line, e.g. "abc\tHome" gives url "abc" and title "Home". "abc\t"
		 * splits into one part because trailing empty strings are dropped, so the title becomes
		 * "".
		 */
		public Bookmark(String tabSepLine) {
			url = "";
			title = "";
			final String[] parts = tabSepLine.split("\\t");
			url = parts[0];
			title = (parts.length > 1 ? parts[1] : "");
		}
	}

	private Context context;
	private SharedPreferences prefs;
	private final String STORAGE_KEY = "BOOKMARKS";
	private ArrayList bookmarks = new ArrayList<Bookmark>();

	public BookmarkManager(Context context, SharedPreferences prefs) {
		this.context = context;
		this.prefs = prefs;
		load();
	}

	private void showToast(final String text) {
		Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
	}

	public String[] getDisplayNames() {
		final String[] list = new String[bookmarks.size()];
		for (int index = 0; index < bookmarks.size(); index++) {
			// Label positions match list positions, which lets the select and delete dialogs map a
			// chosen index back to its bookmark.
			list[index] = ((Bookmark) bookmarks.get(index)).getLabel();
		}
		return list;
	}

	public void load() {
		bookmarks.clear();
		final String text = prefs.getString(STORAGE_KEY, "");
		if (text.isEmpty()) return;
		// Each stored line becomes one bookmark, in stored order, so the front of the list stays
		// newest.
		for (String item : text.split("\\n")) {
			bookmarks.add(new Bookmark(item));
		}
	}

	public void save() {
		if (bookmarks.isEmpty()) {
			// Cleanup any previously stored data
			prefs.edit().remove(STORAGE_KEY).apply();
		} else {
			// TextUtils.join calls toString on each bookmark, producing the tab and newline format
			// that load splits apart again.
			final String text = TextUtils.join("\n", bookmarks);
			prefs.edit().putString(STORAGE_KEY, text).apply();
		}
	}

	public void showAddDialog(final String url, final String heading, boolean emptyUrl) {
		final View view = View.inflate(context, R.layout.add_bookmark, null);
		final EditText urlField = view.findViewById(R.id.etUrl);
		final EditText titleField = view.findViewById(R.id.etTitle);
		urlField.setText(url);
		titleField.setText(heading);
		if (emptyUrl) urlField.setError("Field cannot be blank!");
		new AlertDialog.Builder(this.context)
		.setIcon(R.drawable.ic_bookmark)
		.setTitle("Add Bookmark")
		.setView(view)
		.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final String newUrl = urlField.getText().toString().trim();
				final String newTitle = titleField.getText().toString().trim();
				if (newUrl.isEmpty()) {
					// A button press closes the dialog, so a blank URL reopens a fresh one with
					// the typed title kept and an error on the URL field.
					showAddDialog(newUrl, newTitle, true);
				} else {
					for (int index = 0; index < bookmarks.size(); index++) {
						// The first bookmark whose URL equals the trimmed input exactly asks
						// whether to update it or add a copy, and the return stops both the loop
						// and the plain add below.
						if (((Bookmark) bookmarks.get(index)).getUrl().equals(newUrl)) {
							final Bookmark bm = ((Bookmark) bookmarks.get(index));
							new AlertDialog.Builder(BookmarkManager.this.context)
							.setIcon(R.drawable.ic_bookmark)
							.setTitle("Bookmark Present")
							.setMessage("The bookmark you are trying to add is already present in your list?\n\nDo you wish to update it?")
							.setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Updating changes the matched entry in place, so it keeps its
									// position in the list.
									bm.setUrl(newUrl);
									bm.setTitle(newTitle);
									save();
								}
							})
							.setNeutralButton("ADD AGAIN", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									bookmarks.add(0, new Bookmark(newUrl, newTitle));
									save();
								}
							})
							.setNegativeButton("CANCEL", null)
							.show();
							// Signal a dialog is shown, hence break out of the loop
							return;
						}
					}
					// New bookmarks go to index 0, so they are listed first and saved first.
					bookmarks.add(0, new Bookmark(newUrl, newTitle));
					save();
				}
			}
		})
		.setNegativeButton("CANCEL", null)
		.show();
	}

	public void showDeleteDialog() {
		// Starts with nothing checked and is sized to the list as it is when the dialog opens.
		final boolean[] checked = new boolean[bookmarks.size()];
		new AlertDialog.Builder(this.context)
		.setIcon(R.drawable.ic_bookmark)
		.setTitle("Select Bookmarks to Delete")
		.setMultiChoiceItems(getDisplayNames(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		})
		.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int count = 0;
				// Traverse down the array deleting from list as we iterate
				for (int index = checked.length-1; index >= 0; index--) {
					if (checked[index]) {
						count++;
						bookmarks.remove(index);
					}
				}
				// Pressing DELETE with nothing checked saves nothing and reopens the dialog.
				if (count == 0) {
					showToast("Select bookmarks to delete from the list");
					showDeleteDialog();
				} else {
					save();
					showToast(count + " bookmarks deleted");
				}
			}
		})
		.setNegativeButton("CANCEL", null)
		.show();
	}

	public void showSelectDialog(final String url, final String title, final OnUrlSelectedListener listener) {
		// With no bookmarks there is nothing to pick, so the add dialog opens at once, prefilled
		// with the given URL and title.
		if (bookmarks.isEmpty()) {
			showAddDialog(url, title, false);
		} else {
			new AlertDialog.Builder(this.context)
			.setIcon(R.drawable.ic_bookmark)
			.setTitle("Select a Bookmark")
			.setItems(getDisplayNames(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final String selectedUrl = ((Bookmark) bookmarks.get(which)).getUrl();
					listener.onUrlSelected(selectedUrl);
				}
			})
			.setPositiveButton("ADD NEW", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showAddDialog(url, title, false);
				}
			})
			.setNeutralButton("DELETE", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDeleteDialog();
				}
			})
			.setNegativeButton("CANCEL", null)
			.show();
		}
	}

}
