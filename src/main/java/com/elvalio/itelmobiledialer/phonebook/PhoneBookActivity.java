package com.elvalio.itelmobiledialer.phonebook;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class PhoneBookActivity extends TabActivity
{
	
	private TabHost tabHost = null;
	private View currentTabView = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        tabHost = getTabHost();
        // Each tab's content is an Intent, so every tab runs its own activity inside this one.
        tabHost.setOnTabChangedListener(new TabChangeLogger(this));

        Resources res = getResources();// Resource object to get Drawables
        TabHost.TabSpec addTab = tabHost.newTabSpec("add");// Create a new TabSpec using tab host
        Intent intent_AddContact = new Intent(this, AddContactActivity.class);// Create Intent to launch an Activity for the tab
        addTab.setContent(intent_AddContact);
        addTab.setIndicator("Add", res.getDrawable(R.drawable.ic_phonebook_tab_add_contact));
        
        TabHost.TabSpec contactTab = tabHost.newTabSpec("contacts");// Create a new TabSpec using tab host
        contactTab.setIndicator("Contacts", res.getDrawable(R.drawable.ic_phonebook_tab_contacts));
        Intent intent_AllContacts = new Intent(this, ContactViewActivity.class);// Create Intent to launch an Activity for the tab
        contactTab.setContent(intent_AllContacts);
        
        TabHost.TabSpec searchTab = tabHost.newTabSpec("search");// Create a new TabSpec using tab host
        searchTab.setIndicator("Search", res.getDrawable(R.drawable.ic_phonebook_tab_search));
        Intent intent_SearchContacts = new Intent(this, SearchActivity.class);// Create Intent to launch an Activity for the tab
        searchTab.setContent(intent_SearchContacts);
        
        TabHost.TabSpec favoriteTab = tabHost.newTabSpec("favorites");// Create a new TabSpec using tab host
        favoriteTab.setIndicator("Favorites", res.getDrawable(android.R.drawable.star_big_on));
        Intent intent_ShowFavorites = new Intent(this, ShowFavoriteActivity.class);// Create Intent to launch an Activity for the tab
        favoriteTab.setContent(intent_ShowFavorites);
        
        // The order of these calls fixes the tab indices: 0 add, 1 contacts, 2 search, 3
        // favorites. The start tab and the search key rely on these indices.
        tabHost.addTab(addTab);
        tabHost.addTab(contactTab);
        tabHost.addTab(searchTab);
        tabHost.addTab(favoriteTab);        
        tabHost.setCurrentTab(1);
        currentTabView = tabHost.getCurrentTabView();
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key switches to the search tab. false is returned for every key, so no key is
        // reported as handled here.
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
            getTabHost().setCurrentTab(2);

        return false;
    }

	@Override
	protected void onPause() {
		super.onPause();
		com.elvalio.itelmobiledialer.util.ActivityTracker.onActivityPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.elvalio.itelmobiledialer.util.ActivityTracker.onActivityResumed();
	}

}
