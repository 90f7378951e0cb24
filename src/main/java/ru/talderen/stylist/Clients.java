/*
 * Hosts the client list: the activity sets the content_frame layout and places a new
 * ClientsFragment into its content_frame container in one committed transaction.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

public class Clients extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);

		ClientsFragment list = new ClientsFragment();
		setContentView(R.layout.content_frame);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, list).commit();
	}
}
