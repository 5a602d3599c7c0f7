/*
 * Lets the user choose who to message, either by typing a number and pressing enter or by tapping
 * a contact in a list that filters as they type; swiping a contact open places a call instead.
 * onResume reloads contacts and favorites, refreshContacts builds contactList in display order,
 * and filterContacts narrows it into filteredContactList. The adapter, the swipe callbacks and the
 * context menu all read that filtered list by position. Rows with an id of -1000 or less are
 * section headers, and isNormalContact decides which rows can be clicked, swiped or long-pressed.
 * A long press toggles a contact's favorite status unless favorites come from the most-used
 * contacts.
 */
package com.calvirix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NewMessageActivity  extends SherlockFragmentActivity {

	
	/**
	 * getItem and getItemId return null and 0, so the swipe callbacks read filteredContactList
	 * directly by position instead of going through the adapter.
	 */
	public class ContactAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredContactList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Contact contact = filteredContactList.get(position);
			ContactView clickedView;
			if (convertView instanceof ContactView && contact.getId() > -1000) {
				clickedView = (ContactView)convertView;
			} else {
				if (contact.getId() > -1000) {
					clickedView = new ContactView(NewMessageActivity.this);
				} else {
					TextView tvHeader = new TextView(NewMessageActivity.this);
					tvHeader.setPadding(10, 10, 10, 10);
					if (contact.getId() == -1000) {
						tvHeader.setText(getResources().getString(R.string.favorite_contacts));
					} else {
						tvHeader.setText(getResources().getString(R.string.all_contacts));
					}
					return tvHeader;
				}
			}
			final ContactView clickedViewf = clickedView;
			// The listener is set again on every bind, replacing the one left from the view's
			// previous contact. It returns true in every case, so the long press is consumed even
			// in most-used mode, where no menu opens.
			clickedView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (!Config.getFavoritesType(NewMessageActivity.this).equals(Config.SETTING_MOST_USED_CONTACTS)) {
						openContextMenu(clickedViewf);
					}
					return true;
				}
			});
			if (contact != null) {
				clickedView.setContact(contact);
			}
			return clickedView;
		}

		@Override
		public boolean isEnabled(int position) {
			Contact contact = filteredContactList.get(position);
			return isNormalContact(contact);
		}

	}

	
	private ContactAdapter contactAdapter;
	/**
	 * Filled by Contact.getAllContacts, or replaced by a new list in most-used mode;
	 * refreshContacts sorts it by name in place.
	 */
	private List<Contact> favorites;
	/**
	 * Unfiltered display order: the favorites header, the favorites, the all-contacts header, then
	 * all contacts.
	 */
	private List<Contact> contactList;
	private List<Contact> allContacts;
	/**
	 * Every position given to the adapter and to the swipe listener indexes into this list.
	 */
	private List<Contact> filteredContactList;
	private EditText etRecipient;
	private SwipeListView listView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_message);
		
		etRecipient = (EditText)findViewById(R.id.activity_new_message_et_recipient);
		
		// Only the key-up of enter is handled and returns true. The key-down and all other keys
		// return false, so the EditText handles them normally. The number must pass
		// isWellFormedSmsAddress before the conversation opens and the activity finishes;
		// otherwise a toast is shown and the screen stays open.
		etRecipient.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-up event on the "enter" button
		        if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
		            (event.getAction() == KeyEvent.ACTION_UP)) {
		        	hideKeyboard();
		        	String number = etRecipient.getText().toString();
		        	if (PhoneNumberUtils.isWellFormedSmsAddress(number)) {
		        		MainService.openConversationForNumber(NewMessageActivity.this, number);
		        		finish();
		        	} else {
		        		Toast.makeText(NewMessageActivity.this, getResources().getString(R.string.invalid_phone_number), Toast.LENGTH_LONG).show();
		        	}
		          return true;
		        }
		        return false;
		    }
		});

		
		etRecipient.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Refilters on every keystroke, so the list always matches the current field text.
				filterContacts();

			}
		});
		
		// The lists are created once and afterwards only cleared and refilled, so the adapter
		// keeps reading the same filteredContactList instance.
		contactList = new ArrayList<Contact>();
		allContacts = new ArrayList<Contact>();
		favorites = new ArrayList<Contact>();
		filteredContactList = new ArrayList<Contact>();
		contactAdapter = new ContactAdapter();

	
		listView = (SwipeListView)findViewById(R.id.activity_new_message_listview);
		listView.setAdapter(contactAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(new ColorDrawable(Color.LTGRAY));
		listView.setDividerHeight(1);
		
		listView.setSwipeListViewListener(new SwipeListViewListener() {
			
			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}
			
			@Override
			public void onStartClose(int position, boolean right) {
			}
			
			// Starts an ACTION_CALL to the swiped contact's number. A header position does nothing
			// here, and onChangeSwipeMode already blocks swiping on header rows.
			@Override
			public void onOpened(int position, boolean toRight) {
				Contact contact = filteredContactList.get(position);
				if (isNormalContact(contact)) {
	                Intent callIntent = new Intent(Intent.ACTION_CALL);
	                callIntent.setData(Uri.parse("tel:" + contact.getNumber()));
	                startActivity(callIntent);
				}
			}
			
			@Override
			public void onMove(int position, float x) {
			}
			
			@Override
			public void onListChanged() {
			}
			
			@Override
			public void onLastListItem() {
			}
			
			@Override
			public void onFirstListItem() {
			}
			
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}
			
			@Override
			public void onClosed(int position, boolean fromRight) {
			}
			
			@Override
			public void onClickFrontView(int position) {
				Contact contact = filteredContactList.get(position);
				if (isNormalContact(contact)) {
					MainService.openConversationForNumber(NewMessageActivity.this, contact.getNumber());
					finish();
				}
			}
			
			@Override
			public void onClickBackView(int position) {
			}
			
			@Override
			public void onChoiceStarted() {
			}
			
			@Override
			public void onChoiceEnded() {
			}
			
			@Override
			public void onChoiceChanged(int position, boolean selected) {
			}
			
			@Override
			public int onChangeSwipeMode(int position) {
				Contact contact = filteredContactList.get(position);
				// SWIPE_MODE_NONE keeps header rows from being swiped.
				return isNormalContact(contact) ? SwipeListView.SWIPE_MODE_DEFAULT : SwipeListView.SWIPE_MODE_NONE;
			}
		});

		// Leaves long presses free for the favorites context menu instead of opening the swipe.
		listView.setSwipeOpenOnLongPress(false);

		registerForContextMenu(listView);

		
	}

	
	@Override
	public void onResume() {
		super.onResume();
		Contact.getAllContacts(this, allContacts, favorites);
		// In most-used mode, the favorites just loaded are discarded and replaced with the list
		// from getMostUsedContacts, which is given the configured count.
		if (Config.getFavoritesType(this).equals(Config.SETTING_MOST_USED_CONTACTS)) {
			favorites = Contact.getMostUsedContacts(this, Config.getMostUsedCount(this));
		}
		refreshContacts();
	}
	
	
	/**
	 * String.compareTo sorts case-sensitively, so uppercase initials come first, for example "Zoe"
	 * before "adam". Filtering runs last so the rebuilt list still respects the text already
	 * typed.
	 */
	public void refreshContacts() {
		contactList.clear();
		Collections.sort(favorites, new Comparator<Contact>() {
			@Override
			public int compare(Contact c1, Contact c2) {
				return (c1.getName().compareTo(c2.getName()));
			}
		});
		
		// Pseudo contacts with ids -1000 and -2000 act as section headers
		Contact headerContact = new Contact(-1000, "", "");
		contactList.add(headerContact);
		contactList.addAll(favorites);
		headerContact = new Contact(-2000, "", "");
		contactList.add(headerContact);
		contactList.addAll(allContacts);
		filterContacts();
		
	}
	
	
	/**
	 * Header rows always pass, even when none of their section's contacts match. A contact passes
	 * if its lowercased name or number contains the lowercased text, or if
	 * PhoneNumberUtils.compare treats its number and the text as the same number. Example: typing
	 * "555" keeps every number containing 555. An empty field keeps every contact, because
	 * contains always holds for it. The adapter is notified at the end so the list redraws.
	 */
	private void filterContacts() {

		filteredContactList.clear();
		String textFilter = etRecipient.getText().toString().toLowerCase();
		for (Contact contact : contactList) {
			if (contact.getId() <= -1000 || contact.getName().toLowerCase().contains(textFilter) || contact.getNumber().toLowerCase().contains(textFilter)
					|| PhoneNumberUtils.compare(contact.getNumber(), textFilter)) {
				filteredContactList.add(contact);
			}
		}
		contactAdapter.notifyDataSetChanged();
	}
		
	
   private void hideKeyboard() {   
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
        imm.hideSoftInputFromWindow(etRecipient.getWindowToken(), 0);
    }   
   
   
   /**
    * This is a linear scan through Contact.equals, so what counts as the same contact depends on
    * that method.
    */
   private boolean isContactFavorite(Contact contact) {
	   for (Contact c : favorites) {
		   if (c.equals(contact)) {
			   return true;
		   }
	   }
	   return false;
   }

   
   /**
    * Saves the changed favorites through Config, then rebuilds the list so the favorites section
    * updates at once.
    */
   private void changeFavorite(Contact contact) {
	   if (isContactFavorite(contact)) {
		   favorites.remove(contact);
	   } else {
		   favorites.add(contact);
	   }
	   Config.saveFavoriteContactNumbers(this, favorites);
	   refreshContacts();
   }

	
	/**
	 * Carries the pressed contact from onCreateContextMenu to onContextItemSelected. It is cleared
	 * after any selection, so a later selection cannot act on an old contact.
	 */
	private Contact contextMenuContact = null;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!Config.getFavoritesType(this).equals(Config.SETTING_MOST_USED_CONTACTS)) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (info.targetView instanceof ContactView) {
				ContactView cv = (ContactView)info.targetView;
				contextMenuContact = cv.getContact();
				if (contextMenuContact != null) {
					menu.setHeaderTitle(contextMenuContact.getName());
					String action = getResources().getString(R.string.add_to_favorites);
					   if (isContactFavorite(contextMenuContact)) {
						   action = getResources().getString(R.string.remove_from_favorites);
					   }
					menu.add(0, 0, 0, action);
				}
			}
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (contextMenuContact != null) {
			if (item.getItemId() == 0) {
				changeFavorite(contextMenuContact);
			}
			contextMenuContact = null;
		}
		return false;
	}
	
	
	/**
	 * A null contact counts as not normal, so callers need no separate null check.
	 */
	public boolean isNormalContact(Contact contact) {
		return contact != null && contact.getId() > -1000;
	}

}
