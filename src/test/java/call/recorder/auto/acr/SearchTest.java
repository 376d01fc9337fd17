/*
 * Robolectric tests of the search screen. search() opens it from the action bar menu, types a
 * query into its SearchView and waits, and the tests then read that screen's text. One test checks
 * which rows a partial name matches. The other checks that back presses close selection mode
 * before they close the screen.
 */
package call.recorder.auto.acr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.view.View;

import call.recorder.auto.acr.fragment.SearchFragment;

import org.junit.Test;

public class SearchTest extends AppHost {

   private static View search(MainActivity activity, String query) {
      menu(activity.getWindow().getDecorView(), R.id.action_search);
      View screen = top(activity);
      ((SearchView) screen.findViewById(R.id.search)).setQuery(query, false);
      // setQuery with submit false only changes the text; waiting here lets the filtering and
      // layout finish before the caller reads the screen.
      settle();
      return screen;
   }

   @Test
   public void typingPartOfANameShowsOnlyMatchingRows() throws Exception {
      long now = System.currentTimeMillis();
      record("111", "Nguyễn Văn", now - 2000, false);
      record("222", "Bob", now - 1000, false);
      // "Nguyễn Văn" matches "nguy" only when case is ignored, and "Anguy" holds the query
      // mid-word and is three days older; Bob must not match.
      record("333", "Anguy", now - 3 * DAY, false);

      String screen = screen(search(launch(), "nguy"));

      assertShows(screen, "Nguyễn Văn", "Anguy");
      assertFalse(screen, screen.contains("Bob"));
   }

   @Test
   public void backLeavesSelectionModeFirstThenTheScreen() throws Exception {
      record("111", "Ann", System.currentTimeMillis(), false);
      MainActivity activity = launch();
      View screen = search(activity, "An");
      longClick(screen, "Ann");
      SearchFragment searchFragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
      assertTrue(searchFragment.isSelectionActive());

      activity.onBackPressed();
      settle();
      assertFalse(searchFragment.isSelectionActive());
      // The first back press only ends selection, and the same fragment stays in main_layout.
      assertEquals(searchFragment, activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));

      activity.onBackPressed();
      settle();
      assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.main_layout));
   }
}
