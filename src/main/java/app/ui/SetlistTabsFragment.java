/*
 * Builds a four-tab pager over the library: recent, artists, songs and setlists. Each tab is a
 * SetlistFragment told its section by an ordinal passed under the "setlist" key. The recent tab
 * has an icon and no title and swaps between two icons. The other three get custom bold text views
 * that turn white when selected and black otherwise. The songs tab is selected at creation, and on
 * any failure the method returns a null view.
 */
package app.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.cifras.LibrarySection;

import com.gardetix.modelo.SectionPagerAdapter;
import com.cydetro.R;
import com.google.android.material.tabs.TabLayout;

import org.apache.log4j.Logger;

public class SetlistTabsFragment extends Fragment {

	private static final Logger log = Logger.getLogger(SetlistTabsFragment.class);

	private TabLayout tabLayout;
	private ViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view;

		try {
			view = inflater.inflate(R.layout.layout_setlist_viewpager, container, false);
			tabLayout = view.findViewById(R.id.tabLayout);
			viewPager = view.findViewById(R.id.viewPagerSetList);

			SectionPagerAdapter sectionPagerAdapter = new SectionPagerAdapter(getChildFragmentManager());

			// recente
			Bundle bundle = new Bundle();
			// Only the ordinal is stored, so SetlistFragment has to map it back with the same
			// LibrarySection order; reordering that enum changes what each tab shows.
			bundle.putInt("setlist", LibrarySection.recente.ordinal());
			Fragment setListFragment = new SetlistFragment();
			setListFragment.setArguments(bundle);
			sectionPagerAdapter.addFragment(setListFragment, "");

			// artistas
			bundle = new Bundle();
			bundle.putInt("setlist", LibrarySection.artista.ordinal());
			setListFragment = new SetlistFragment();
			setListFragment.setArguments(bundle);
			sectionPagerAdapter.addFragment(setListFragment, getString(R.string.artistas));

			// musicas
			bundle = new Bundle();
			bundle.putInt("setlist", LibrarySection.musica.ordinal());
			setListFragment = new SetlistFragment();
			setListFragment.setArguments(bundle);
			sectionPagerAdapter.addFragment(setListFragment, getString(R.string.musicas));

			// repertorios
			bundle = new Bundle();
			bundle.putInt("setlist", LibrarySection.repertorio.ordinal());
			setListFragment = new SetlistFragment();
			setListFragment.setArguments(bundle);
			sectionPagerAdapter.addFragment(setListFragment, getString(R.string.repertorios));

			viewPager.setAdapter(sectionPagerAdapter);
			// A limit of 3 keeps the other three pages alive beside the current one, so switching
			// tabs does not recreate any of the four pages.
			viewPager.setOffscreenPageLimit(3);
			tabLayout.setupWithViewPager(viewPager);

			// Custom text views begin at index 1 because tab 0 shows only an icon; the casts to
			// TextView for tabs 1 to 3 below depend on this loop.
			for (int i = 1; i < tabLayout.getTabCount(); i++) {
				final TabLayout.Tab currentTab = tabLayout.getTabAt(i);
				if (currentTab != null) {
					TextView t = new TextView(getContext());
					currentTab.setCustomView(t);
					// Placed after setCustomView, because the text view only has layout params
					// once the tab has added it.
					t.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					t.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					t.setText(currentTab.getText());
					t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					t.setTypeface(null, Typeface.BOLD);

					if (i == 0) {
						t.setTextColor(getResources().getColor(R.color.branco));
					}
				}
			}

			tabLayout.getTabAt(0).setIcon(R.drawable.ic_action_recente);
			((TextView) tabLayout.getTabAt(1).getCustomView()).setTextColor(getResources().getColor(R.color.preto));
			((TextView) tabLayout.getTabAt(2).getCustomView()).setTextColor(getResources().getColor(R.color.preto));
			((TextView) tabLayout.getTabAt(3).getCustomView()).setTextColor(getResources().getColor(R.color.preto));

			// The first child of the TabLayout is cast as the strip holding the tab views, and its
			// first child is the recent tab. Weight 0 with wrap_content lets that tab shrink to
			// its icon instead of taking an equal share of the width.
			LinearLayout viewItem = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(0);
			LinearLayout.LayoutParams layoutParamsItem = (LinearLayout.LayoutParams) viewItem.getLayoutParams();
			layoutParamsItem.weight = 0;
			layoutParamsItem.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewItem.setLayoutParams(layoutParamsItem);

			tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
				@Override public void onTabReselected(TabLayout.Tab tab) {
				}

				@Override public void onTabSelected(TabLayout.Tab tab) {
					// Tab 0 is identified by reference and handled only through its icon; every
					// other tab sets the pager page and recolours its text.
					if (tabLayout.getTabAt(0) != tab) {
						viewPager.setCurrentItem(tab.getPosition());
						TextView tabTextView = (TextView) tab.getCustomView();
						if (tabTextView != null) {
							tabTextView.setTextColor(getResources().getColor(R.color.branco));
						}
					} else {
						tabLayout.getTabAt(0).setIcon(R.drawable.ic_action_recente_selecionado);
					}
				}

				@Override public void onTabUnselected(TabLayout.Tab tab) {
					if (tabLayout.getTabAt(0) != tab) {
						TextView tabTextView = (TextView) tab.getCustomView();
						if (tabTextView != null) {
							tabTextView.setTextColor(getResources().getColor(R.color.preto));
						}
					} else {
						tabLayout.getTabAt(0).setIcon(R.drawable.ic_action_recente);
					}

				}
			});

			// Selecting after the listener is registered runs onTabSelected, so the songs tab text
			// starts white and page 2 is shown.
			tabLayout.getTabAt(2).select();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			view = null;
		}

		return view;
	}
}
