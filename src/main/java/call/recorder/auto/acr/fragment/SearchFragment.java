/*
 * Full-screen search over recorded calls: a SearchView sends every keystroke and every submit to a
 * child CallListFragment through filter. Calls from outside about selection mode and search focus
 * are passed on to that child or to the search view. Both are created in onViewCreated, so the
 * pass-through methods check for null and do nothing before then.
 */
package call.recorder.auto.acr.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import call.recorder.auto.acr.R;

public class SearchFragment extends BaseFragment {

   private SearchView searchView;
   private CallListFragment callListFragment;

   public static SearchFragment newInstance() {
      return new SearchFragment();
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_search, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
      toolbar.setNavigationIcon(R.drawable.ic_back);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            goBack();
         }
      });

      searchView = (SearchView) view.findViewById(R.id.search);
      // The search field opens expanded. Its searchable info comes from the hosting activity's
      // component.
      searchView.onActionViewExpanded();
      SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            applyQuery(query);
            return true;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            applyQuery(newText);
            return true;
         }
      });

      // The child is created with the key "filter_search_call" and an empty query, and replace
      // keeps a single list in content_layout.
      callListFragment = CallListFragment.newInstance("filter_search_call", "");
      getChildFragmentManager()
            .beginTransaction()
            .replace(R.id.content_layout, callListFragment)
            .commit();
   }

   private void applyQuery(String query) {
      callListFragment.filter(query);
   }

   @Override
   public void goBack() {
      // The search view is collapsed before the base back handling runs.
      searchView.onActionViewCollapsed();
      super.goBack();
   }

   public void setSelectionEnabled(boolean enabled) {
      if (callListFragment != null) {
         callListFragment.setSelectionEnabled(enabled);
      }
   }

   public boolean isSelectionActive() {
      return callListFragment != null && callListFragment.isSelectionActive();
   }

   public void enterSelectionMode() {
      if (callListFragment != null) {
         callListFragment.enterSelectionMode();
      }
   }

   public void exitSelectionMode() {
      if (callListFragment != null) {
         callListFragment.exitSelectionMode();
      }
   }

   public void clearSearchFocus() {
      if (searchView != null) {
         searchView.clearFocus();
      }
   }
}
