/*
 * Hosts the five bottom tabs of the enterprise screen and switches the content area among five
 * child fragments, one per tab. onCreateView inflates the toolbar layout, and init binds the tab
 * views, wires each tab background to OnTabSelected with its tag and selects the starting tab.
 * OnTabSelected finds the existing fragments by tag, adds the chosen one on first use or shows it,
 * hides the rest in one transaction, and restyles all five tabs. currentPage is the state shared
 * between init and OnTabSelected: it holds the tag of the visible tab, so a repeated tap does
 * nothing.
 */
package com.tornevel.cloud.enterprise.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.fragment.EatMedicineFragment;
import com.tornevel.cloud.fragment.MyFragment;

/*
* 
* 企业版本碎片模块入口类
* 包括消息，沟通，工作，巡查和我的这五个模块
* 
*/


public class EnterpriseTabsFragment extends Fragment {

	/**
	 * Icon, label and clickable background of each tab, numbered one to five; init rebinds them on
	 * every inflation, and OnTabSelected dereferences them, so it can only run after init.
	 */
	ImageView tab_one_iv, tab_two_iv, tab_three_iv, tab_four_iv, tab_five_iv;
	TextView tab_one_tv, tab_two_tv, tab_three_tv, tab_four_tv, tab_five_tv;
	LinearLayout tab_onebg, tab_twobg, tab_threebg, tab_fourbg, tab_fivebg;
	/**
	 * Fragments found under the tags tab_one to tab_five, in that order: an EatMedicineFragment,
	 * EnterpriseCommunicationFragment, EnterpriseWorkFragment, EnterpriseFoundFragment and
	 * MyFragment. OnTabSelected reloads all five from the fragment manager on each switch.
	 */
	Fragment message_fragment, communication_fragment, regulatory_fragment,
			patrol_fragment, more_fragment;

	/**
	 * Tag of the tab now shown, or empty before any tab is chosen.
	 */
	private String currentPage = "";

	public EnterpriseTabsFragment() {
	}


	/**
	 * Inflates without attaching to container, because the framework attaches the returned view;
	 * init binds the views and selects a tab before the view is returned.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(
				R.layout.fragment_enterprise_toolbar, container, false);
		init(mainView);
		return mainView;

	}

	
	/**
	 * Retaining the instance keeps this object, and so currentPage, across a configuration change.
	 * The next onCreateView can then restore the tab that was shown, while init still rebinds the
	 * recreated views.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * An id missing from the layout yields null, which fails at the first setOnClickListener or
	 * styling call. Each background passes its fixed tag to OnTabSelected.
	 */
	void init(View mainView) {
		tab_one_iv = (ImageView) mainView.findViewById(R.id.tab_one_iv);
		tab_two_iv = (ImageView) mainView.findViewById(R.id.tab_two_iv);
		tab_three_iv = (ImageView) mainView.findViewById(R.id.tab_three_iv);
		tab_four_iv = (ImageView) mainView.findViewById(R.id.tab_four_iv);
		tab_five_iv = (ImageView) mainView.findViewById(R.id.tab_five_iv);

		tab_one_tv = (TextView) mainView.findViewById(R.id.tab_one_tv);
		tab_two_tv = (TextView) mainView.findViewById(R.id.tab_two_tv);
		tab_three_tv = (TextView) mainView.findViewById(R.id.tab_three_tv);
		tab_four_tv = (TextView) mainView.findViewById(R.id.tab_four_tv);
		tab_five_tv = (TextView) mainView.findViewById(R.id.tab_five_tv);

		tab_onebg = (LinearLayout) mainView.findViewById(R.id.tab_onebg);
		tab_onebg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OnTabSelected("tab_one");
			}
		});
		tab_twobg = (LinearLayout) mainView.findViewById(R.id.tab_twobg);
		tab_twobg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OnTabSelected("tab_two");
			}
		});
		tab_threebg = (LinearLayout) mainView.findViewById(R.id.tab_threebg);
		tab_threebg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OnTabSelected("tab_three");
			}
		});
		tab_fourbg = (LinearLayout) mainView.findViewById(R.id.tab_fourbg);
		tab_fourbg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OnTabSelected("tab_four");
			}
		});
		tab_fivebg = (LinearLayout) mainView.findViewById(R.id.tab_fivebg);
		tab_fivebg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OnTabSelected("tab_five");
			}
		});
		// Shows the work tab first, or after the view is rebuilt (rotation) the tab that was
		// current; currentPage is cleared so the new views are styled. This must come after all
		// views are bound, because OnTabSelected sets the icon and colour of every tab.
		String page = currentPage.equals("") ? "tab_three" : currentPage;
		currentPage = "";
		OnTabSelected(page);
	}

	/**
	 * tabName is expected to be one of tab_one to tab_five. The branches compare with ==, which
	 * matches the string literals used in this class because Java interns them. A name that
	 * matches no branch commits an empty transaction and leaves currentPage unchanged.
	 */
	public void OnTabSelected(String tabName) {

		// Reselecting the visible tab does nothing. For example, tapping tab_three right after
		// start has no effect, because init already set currentPage to tab_three.
		if (!tabName.equals(currentPage)) {
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();

			// Reads the fragments back by tag instead of trusting the fields. A fragment the
			// manager already holds, such as one restored after recreation, is then shown again
			// rather than added a second time.
			message_fragment = getFragmentManager().findFragmentByTag("tab_one");
			communication_fragment = getFragmentManager().findFragmentByTag(
					"tab_two");
			regulatory_fragment = getFragmentManager().findFragmentByTag(
					"tab_three");
			patrol_fragment = getFragmentManager().findFragmentByTag("tab_four");
			more_fragment = getFragmentManager().findFragmentByTag("tab_five");

			if (tabName == "tab_one") {
				currentPage = "tab_one";
				// The first visit creates the fragment and adds it under its tag into
				// fragment_enterprise_container; later visits only show it. Hidden tabs therefore
				// keep their fragment and its state instead of being rebuilt.
				if (message_fragment == null) {
					message_fragment = new EatMedicineFragment();
					transaction.add(R.id.fragment_enterprise_container, message_fragment,
							"tab_one");
				} else {
					transaction.show(message_fragment);
				}
				// Only fragments that exist are hidden, because tabs never visited have no
				// fragment yet.
				if (communication_fragment != null) {
					transaction.hide(communication_fragment);
				}
				if (regulatory_fragment != null) {
					transaction.hide(regulatory_fragment);
				}
				if (patrol_fragment != null) {
					transaction.hide(patrol_fragment);
				}
				if (more_fragment != null) {
					transaction.hide(more_fragment);
				}

				// All five tabs are restyled, not just the old and new ones: pressed icon and
				// colour for the chosen tab, normal for the other four. The bar is then correct
				// even when the previous tab is unknown, as after init clears currentPage.
				tab_one_iv.setImageResource(R.drawable.tab_one_pressed);
				tab_one_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_pressed));

				tab_two_iv.setImageResource(R.drawable.tab_two_normal);
				tab_two_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_three_iv.setImageResource(R.drawable.tab_three_normal);
				tab_three_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_four_iv.setImageResource(R.drawable.tab_four_normal);
				tab_four_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));
				tab_five_iv.setImageResource(R.drawable.tab_five_normal);
				tab_five_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

			} else if (tabName == "tab_two") {

				currentPage = "tab_two";
				if (communication_fragment == null) {
					communication_fragment = new EnterpriseCommunicationFragment();
					transaction.add(R.id.fragment_enterprise_container,
							communication_fragment, "tab_two");
				} else {
					transaction.show(communication_fragment);
				}

				if (message_fragment != null) {
					transaction.hide(message_fragment);
				}
				if (regulatory_fragment != null) {
					transaction.hide(regulatory_fragment);
				}
				if (patrol_fragment != null) {
					transaction.hide(patrol_fragment);
				}
				if (more_fragment != null) {
					transaction.hide(more_fragment);
				}

				tab_one_iv.setImageResource(R.drawable.tab_one_normal);
				tab_one_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_two_iv.setImageResource(R.drawable.tab_two_pressed);
				tab_two_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_pressed));

				tab_three_iv.setImageResource(R.drawable.tab_three_normal);
				tab_three_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_four_iv.setImageResource(R.drawable.tab_four_normal);
				tab_four_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));
				tab_five_iv.setImageResource(R.drawable.tab_five_normal);
				tab_five_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

			} else if (tabName == "tab_three") {
				// On a fresh start init takes this branch, so EnterpriseWorkFragment is the first
				// fragment added to the container.
				currentPage = "tab_three";
				if (regulatory_fragment == null) {
					regulatory_fragment = new EnterpriseWorkFragment();
					transaction.add(R.id.fragment_enterprise_container, regulatory_fragment,
							"tab_three");
				} else {
					transaction.show(regulatory_fragment);
				}

				if (message_fragment != null) {
					transaction.hide(message_fragment);
				}
				if (communication_fragment != null) {
					transaction.hide(communication_fragment);
				}
				if (patrol_fragment != null) {
					transaction.hide(patrol_fragment);
				}
				if (more_fragment != null) {
					transaction.hide(more_fragment);
				}

				tab_one_iv.setImageResource(R.drawable.tab_one_normal);
				tab_one_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_two_iv.setImageResource(R.drawable.tab_two_normal);
				tab_two_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_three_iv.setImageResource(R.drawable.tab_three_pressed);
				tab_three_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_pressed));

				tab_four_iv.setImageResource(R.drawable.tab_four_normal);
				tab_four_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));
				tab_five_iv.setImageResource(R.drawable.tab_five_normal);
				tab_five_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

			} else if (tabName == "tab_four") {

				currentPage = "tab_four";
				if (patrol_fragment == null) {
					patrol_fragment = new EnterpriseFoundFragment();
					transaction.add(R.id.fragment_enterprise_container, patrol_fragment,
							"tab_four");
				} else {
					transaction.show(patrol_fragment);
				}

				if (message_fragment != null) {

					transaction.hide(message_fragment);
				}
				if (communication_fragment != null) {
					transaction.hide(communication_fragment);
				}
				if (regulatory_fragment != null) {
					transaction.hide(regulatory_fragment);
				}
				if (more_fragment != null) {
					transaction.hide(more_fragment);
				}

				tab_one_iv.setImageResource(R.drawable.tab_one_normal);
				tab_one_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));
				tab_two_iv.setImageResource(R.drawable.tab_two_normal);
				tab_two_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));
				tab_three_iv.setImageResource(R.drawable.tab_three_normal);
				tab_three_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));
				tab_four_iv.setImageResource(R.drawable.tab_four_pressed);
				tab_four_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_pressed));
				tab_five_iv.setImageResource(R.drawable.tab_five_normal);
				tab_five_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

			} else if (tabName == "tab_five") {
				currentPage = "tab_five";
				if (more_fragment == null) {
					more_fragment = new MyFragment();
					transaction.add(R.id.fragment_enterprise_container, more_fragment,
							"tab_five");
				} else {
					transaction.show(more_fragment);
				}
				if (message_fragment != null) {
					transaction.hide(message_fragment);
				}
				if (communication_fragment != null) {
					transaction.hide(communication_fragment);
				}
				if (regulatory_fragment != null) {
					transaction.hide(regulatory_fragment);
				}
				if (patrol_fragment != null) {
					transaction.hide(patrol_fragment);
				}

				tab_one_iv.setImageResource(R.drawable.tab_one_normal);
				tab_one_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_two_iv.setImageResource(R.drawable.tab_two_normal);
				tab_two_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_three_iv.setImageResource(R.drawable.tab_three_normal);
				tab_three_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_four_iv.setImageResource(R.drawable.tab_four_normal);
				tab_four_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_normal));

				tab_five_iv.setImageResource(R.drawable.tab_five_pressed);
				tab_five_tv.setTextColor(getResources().getColor(
						R.color.tab_textcolor_pressed));

			}
			// commit schedules the add, show and hide steps together rather than applying them at
			// once, while the tab styling above has already taken effect.
			transaction.commit();
		}

	}

}
