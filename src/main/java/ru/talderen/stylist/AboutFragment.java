/*
 * Builds the About screen: it inflates the about layout, sets the bar title through Helper, and
 * fills in the app name and the installed version read from the package manager.
 */
package ru.talderen.stylist;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.talderen.stylist.helpers.Helper;

/**
 * The About screen of the slide menu: the app's name and version.
 */
public class AboutFragment extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, null);
		Helper helper = new Helper(getActivity());
		helper.setTitle("О программе");

		// Stays empty when the package manager cannot find the app's own package, so the label
		// then shows the prefix with no number after it.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) v.findViewById(R.id.tvAppName)).setText(R.string.app_name);
		((TextView) v.findViewById(R.id.tvVersion)).setText("Версия " + version);
		return v;
	}
}
