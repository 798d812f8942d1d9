/*
 * Hosts a ViewPager in the phone book layout, fed by a ContactPagerAdapter built on the support
 * fragment manager, and opens it on its first page.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.btel.madina_phone_25624.R;

public class ContactViewActivity extends FragmentActivity
{
	private ViewPager viewPager;
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
     
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.phonebook_main_activity);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Because the adapter is a FragmentPagerAdapter, its page fragments are kept in this
        // activity's fragment manager.
        pagerAdapter = new ContactPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
	}
	
}
