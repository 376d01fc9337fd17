/*
 * Lets the user pick phone contacts and saves them to preferences. Names and photo URIs go into
 * two files keyed by phone number, and the numbers are appended to excluded_numbers. A background
 * task loads and sorts the contacts, then fills both the list and the adapter's full copy that the
 * search filter uses. While any contact is selected, the toolbar shows the count and the select
 * action and search is disabled. Back first clears the selection, and only a second Back leaves.
 */
package call.recorder.auto.acr.fragment;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import call.recorder.auto.acr.R;
import call.recorder.auto.acr.adapter.ContactAdapter;
import call.recorder.auto.acr.model.Contact;
import call.recorder.auto.acr.util.CallUtils;
import call.recorder.auto.acr.view.Toaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectContactFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

   private ProgressBar progressBar;
   private RecyclerView recyclerView;
   private EditText searchEdit;

   private Toolbar toolbar;
   private MenuItem selectMenuItem;

   private List<Contact> contacts;
   private ContactAdapter contactAdapter;

   public static SelectContactFragment newInstance() {
      return new SelectContactFragment();
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_list, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      toolbar = (Toolbar) view.findViewById(R.id.toolbar);
      toolbar.setTitle(R.string.title_select_contact);
      toolbar.inflateMenu(R.menu.menu_select_contact);
      toolbar.setOnMenuItemClickListener(this);
      toolbar.setNavigationIcon(R.drawable.ic_back);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            goBack();
         }
      });

      selectMenuItem = toolbar.getMenu().findItem(R.id.action_select);
      // The select action stays hidden until at least one contact is selected.
      selectMenuItem.setVisible(false);

      // Setup search view
      searchEdit = (EditText) view.findViewById(R.id.edit_search);
      searchEdit.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The list scrolls to the top before every edit of the search text.
            recyclerView.scrollToPosition(0);
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The adapter filters again on every change of the text.
            contactAdapter.filter(s.toString());
         }

         @Override
         public void afterTextChanged(Editable s) {

         }
      });

      progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
      // The loading spinner is tinted with the accent color.
      progressBar.getIndeterminateDrawable().setColorFilter(
            ContextCompat.getColor(getContext(), R.color.colorAccent),
            PorterDuff.Mode.MULTIPLY);

      // The shared list layout's action button is not used on this screen.
      view.findViewById(R.id.btn_action).setVisibility(View.GONE);

      recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
      recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
      contacts = new ArrayList<>();
      contactAdapter = new ContactAdapter(getActivity(), contacts);
      contactAdapter.setListener(new ContactAdapter.OnContactClickListener() {
         @Override
         public void onContactClick(int position) {
            updateSelectionTitle();
         }
      });

      recyclerView.setAdapter(contactAdapter);

      new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   private void updateSelectionTitle() {
      int numberOfSelection = contactAdapter.getSelectedCount();
      // A count of 0 restores the title and enables search. Any positive count becomes the title
      // (for example '3'), shows the select action and disables search.
      if (numberOfSelection == 0) {
         searchEdit.setEnabled(true);
         toolbar.setTitle(R.string.title_select_contact);
         selectMenuItem.setVisible(false);
      } else if (numberOfSelection > 0) {
         searchEdit.setEnabled(false);
         toolbar.setTitle(String.valueOf(numberOfSelection));
         selectMenuItem.setVisible(true);
      }
   }

   @Override
   public boolean onMenuItemClick(MenuItem item) {
      if (item.getItemId() == R.id.action_select) {
         if (contactAdapter.getSelectedCount() > 0) {
            SharedPreferences preferences = CallUtils.getPreferences(getActivity());
            SharedPreferences.Editor nameEditor = CallUtils.getContactNamePreferences(getActivity()).edit();
            SharedPreferences.Editor photoEditor = CallUtils.getContactPhotoPreferences(getActivity()).edit();

            // Each selected number is appended followed by ';', so an existing 'A;' with contacts
            // B and C selected gives 'A;B;C;'. Numbers are not checked for duplicates, and
            // selected positions are used directly as indices into contacts.
            String excludedNumbers = preferences.getString("excluded_numbers", "");
            for (Integer position : contactAdapter.getSelectedPositions()) {
               Contact contact = contacts.get(position);
               nameEditor.putString(contact.phoneNumber, contact.peopleName);
               photoEditor.putString(contact.phoneNumber, contact.photoUri);
               excludedNumbers += contacts.get(position).phoneNumber + ";";
            }
            nameEditor.apply();
            photoEditor.apply();

            // The number list is saved once, after the loop, and the back stack is popped to
            // return to the previous screen.
            preferences.edit().putString("excluded_numbers", excludedNumbers).apply();

            getActivity().getSupportFragmentManager().popBackStack();
         } else {
            Toaster.show(getActivity(), getString(R.string.msg_no_select_contact), Toast.LENGTH_SHORT);
         }
      }
      // Returns false in every case, including after action_select is handled.
      return false;
   }

   @Override
   public void goBack() {
      // With a selection, Back only clears it and restores the toolbar and search. With none,
      // search is disabled and the base goBack runs.
      if (contactAdapter.getSelectedCount() > 0) {
         contactAdapter.clearSelection();
         toolbar.setTitle(R.string.title_select_contact);
         selectMenuItem.setVisible(false);
         searchEdit.setEnabled(true);
      } else {
         searchEdit.setEnabled(false);
         super.goBack();
      }
   }

   /**
    * Non-static inner task: doInBackground calls getActivity on the worker thread, and
    * onPostExecute writes the fragment's fields.
    */
   private class LoadContactsTask extends AsyncTask<Void, Void, List<Contact>> {

      @Override
      protected List<Contact> doInBackground(Void... params) {
         // Contacts are read through CallUtils off the main thread. Sorting them requires Contact
         // to implement Comparable.
         List<Contact> allContacts = CallUtils.getContacts(getActivity());

         // Contacts are sorted by their natural order.
         Collections.sort(allContacts);

         return allContacts;
      }

      @Override
      protected void onPostExecute(List<Contact> allContacts) {
         super.onPostExecute(allContacts);
         // On the main thread, the list is filled, the adapter keeps the full list so it can
         // filter, the progress bar is hidden and the list redrawn.
         contacts.addAll(allContacts);
         contactAdapter.setAllContacts(allContacts);
         progressBar.setVisibility(View.GONE);
         contactAdapter.notifyDataSetChanged();
      }
   }

}
