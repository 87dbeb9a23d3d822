package me.garnetor.app.android.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder list items, looked up by ChallengeListFragment.onListItemClick.
 */
public class DummyContent {

	public static List<DummyItem> ITEMS = new ArrayList<DummyItem>();

	public static class DummyItem {
		public String id;
	}
}
