package me.garnetor.app.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The drawer menu. Each item hands its view id to the activity and closes the drawer; the last
 * one opens LogoutActivity.
 */
public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

	private static final int[] ITEMS = { R.id.drawer_home, R.id.drawer_bluetooth, R.id.drawer_trips,
			R.id.drawer_challenges, R.id.drawer_invitations, R.id.drawer_logout };

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		for (int id : ITEMS) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	/**
	 * fragmentId is the id of this fragment's view in the activity's layout.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onClick(View v) {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (v.getId() == R.id.drawer_logout) {
			startActivity(new Intent(getActivity(), LogoutActivity.class));
		} else if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(v.getId());
		}
	}

	/**
	 * Implemented by the hosting activity. position is the chosen item's view id.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}
}
