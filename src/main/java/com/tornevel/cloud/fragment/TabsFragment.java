/*
 * Runs a five-tab bottom bar that swaps content fragments inside R.id.fragment_container. Each
 * tab's click listener, and the default selection at the end of init, passes a tag from "tab_one"
 * to "tab_five" to OnTabSelected. OnTabSelected looks up every content fragment by its tag. It
 * adds the chosen one on its first visit or shows it later, hides the other four, and repaints all
 * five icons and labels so only the chosen tab looks pressed. currentPage is the only state
 * carried between calls: it stops the open tab from being selected again and, because the instance
 * is retained, it survives activity recreation.
 */
package com.tornevel.cloud.fragment;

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

public class TabsFragment extends Fragment {
    /**
     * Filled afresh from the fragment manager at the start of each OnTabSelected call, so between
     * calls they may be null or refer to fragments from an earlier pass.
     */
    Fragment message_fragment, communication_fragment, regulatory_fragment, patrol_fragment, more_fragment;
    LinearLayout tab_onebg, tab_twobg, tab_threebg, tab_fourbg, tab_fivebg;
    ImageView tab_one_iv, tab_two_iv, tab_three_iv, tab_four_iv, tab_five_iv;
    TextView tab_one_tv, tab_two_tv, tab_three_tv, tab_four_tv, tab_five_tv;
    /**
     * Tag of the tab now shown, or empty before the first selection. OnTabSelected does nothing
     * when asked for this same tag, so this value alone decides whether a selection runs.
     */
    private String currentPage = "";

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them from
     * saved state.
     */
    public TabsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View mainView = inflater.inflate(R.layout.fragment_toolbar, container,
                false);
        init(mainView);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and with it currentPage, across activity recreation; onCreateView
        // then runs again on the same object with a fresh view hierarchy.
        setRetainInstance(true);
    }

    /**
     * Runs on every onCreateView, so the view fields and listeners always refer to the current
     * hierarchy rather than views left over from before a recreation.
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
        // The whole LinearLayout of each tab is the touch target; the five listeners differ only
        // in the tag they pass.
        tab_onebg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnTabSelected("tab_one");
            }
        });
        tab_twobg = (LinearLayout) mainView.findViewById(R.id.tab_twobg);
        tab_twobg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnTabSelected("tab_two");
            }
        });
        tab_threebg = (LinearLayout) mainView.findViewById(R.id.tab_threebg);
        tab_threebg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnTabSelected("tab_three");
            }
        });
        tab_fourbg = (LinearLayout) mainView.findViewById(R.id.tab_fourbg);
        tab_fourbg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnTabSelected("tab_four");
            }
        });
        tab_fivebg = (LinearLayout) mainView.findViewById(R.id.tab_fivebg);
        tab_fivebg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnTabSelected("tab_five");
            }
        });
        // Tab three is the default page. This runs on every onCreateView; a retained currentPage
        // (after rotation) is selected again so the new views show it.
        String page = currentPage.equals("") ? "tab_three" : currentPage;
        // Without this reset the equality check in OnTabSelected would skip a retained page, and
        // the freshly inflated icons and labels would keep their layout defaults.
        currentPage = "";
        OnTabSelected(page);
    }

    /**
     * Needs the fragment to be attached, because it calls getFragmentManager and getResources. A
     * tag that matches no branch still begins and commits a transaction, which is then empty, and
     * leaves currentPage unchanged.
     */
    public void OnTabSelected(String tabName) {
        // Example: on first launch currentPage is "", so init passes "tab_three"; no fragments
        // exist yet, so a WorkFragment is added under tag "tab_three" and all four hide checks see
        // null. Tapping tab one then adds an EatMedicineFragment and hides the WorkFragment, which
        // keeps its views and state while hidden.
        if (!tabName.equals(currentPage)) {
            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            // Looking fragments up by tag on every call, instead of caching them, also finds the
            // fragments the manager restored after a recreation.
            message_fragment = getFragmentManager().findFragmentByTag("tab_one");
            communication_fragment = getFragmentManager().findFragmentByTag("tab_two");
            regulatory_fragment = getFragmentManager().findFragmentByTag("tab_three");
            patrol_fragment = getFragmentManager().findFragmentByTag("tab_four");
            more_fragment = getFragmentManager().findFragmentByTag("tab_five");
            if (tabName == "tab_one") {
                currentPage = "tab_one";
                // Each content fragment is created and added once; later visits only show it, so
                // its state persists between switches.
                if (message_fragment == null) {
                    message_fragment = new EatMedicineFragment();
                    transaction.add(R.id.fragment_container, message_fragment, "tab_one");
                } else {
                    transaction.show(message_fragment);
                }
                // Only fragments that have been visited exist; tabs never opened have no instance
                // to hide.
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
                // The selected tab gets its pressed icon and text colour and the other four get
                // their normal ones; every branch below repaints all five the same way.
                tab_one_iv.setImageResource(R.drawable.tab_one_pressed);
                tab_one_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_pressed));
                tab_two_iv.setImageResource(R.drawable.tab_two_normal);
                tab_two_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_three_iv.setImageResource(R.drawable.tab_three_normal);
                tab_three_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_four_iv.setImageResource(R.drawable.tab_four_normal);
                tab_four_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_five_iv.setImageResource(R.drawable.tab_five_normal);
                tab_five_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
            } else if (tabName == "tab_two") {
                currentPage = "tab_two";
                if (communication_fragment == null) {
                    communication_fragment = new CommunicationFragment();
                    transaction.add(R.id.fragment_container, communication_fragment, "tab_two");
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
                tab_one_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_two_iv.setImageResource(R.drawable.tab_two_pressed);
                tab_two_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_pressed));
                tab_three_iv.setImageResource(R.drawable.tab_three_normal);
                tab_three_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_four_iv.setImageResource(R.drawable.tab_four_normal);
                tab_four_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_five_iv.setImageResource(R.drawable.tab_five_normal);
                tab_five_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));

            } else if (tabName == "tab_three") {
                currentPage = "tab_three";
                if (regulatory_fragment == null) {
                    regulatory_fragment = new WorkFragment();
                    transaction.add(R.id.fragment_container, regulatory_fragment, "tab_three");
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
                tab_one_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_two_iv.setImageResource(R.drawable.tab_two_normal);
                tab_two_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_three_iv.setImageResource(R.drawable.tab_three_pressed);
                tab_three_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_pressed));
                tab_four_iv.setImageResource(R.drawable.tab_four_normal);
                tab_four_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_five_iv.setImageResource(R.drawable.tab_five_normal);
                tab_five_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));


            } else if (tabName == "tab_four") {
                currentPage = "tab_four";
                if (patrol_fragment == null) {
                    patrol_fragment = new FoundFragment();
                    transaction.add(R.id.fragment_container, patrol_fragment, "tab_four");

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
                tab_one_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_two_iv.setImageResource(R.drawable.tab_two_normal);
                tab_two_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_three_iv.setImageResource(R.drawable.tab_three_normal);
                tab_three_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_four_iv.setImageResource(R.drawable.tab_four_pressed);
                tab_four_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_pressed));
                tab_five_iv.setImageResource(R.drawable.tab_five_normal);
                tab_five_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
            } else if (tabName == "tab_five") {
                currentPage = "tab_five";
                if (more_fragment == null) {
                    more_fragment = new MyFragment();
                    transaction.add(R.id.fragment_container, more_fragment, "tab_five");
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
                tab_one_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_two_iv.setImageResource(R.drawable.tab_two_normal);
                tab_two_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_three_iv.setImageResource(R.drawable.tab_three_normal);
                tab_three_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_four_iv.setImageResource(R.drawable.tab_four_normal);
                tab_four_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_normal));
                tab_five_iv.setImageResource(R.drawable.tab_five_pressed);
                tab_five_tv.setTextColor(getResources().getColor(R.color.tab_textcolor_pressed));
            }
            // commit only schedules the transaction to run on a later main-thread pass, and it
            // throws IllegalStateException if called after the host activity has saved its state.
            transaction.commit();
        }
    }

}
