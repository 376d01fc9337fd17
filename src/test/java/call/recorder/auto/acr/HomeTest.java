package call.recorder.auto.acr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.DateFormat;
import java.util.Date;

public class HomeTest extends AppHost {

   @Test
   public void homeListsRecordingsNewestFirstUnderDayHeaders() throws Exception {
      long now = System.currentTimeMillis();
      record("111", "Ann", now - 2 * DAY, false);
      record("222", "Bob", now - 60 * 1000, false);
      record("333", null, now - 2 * DAY + 1000, false);

      String screen = screen(launch());

      String today = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(now));
      String before = DateFormat.getDateInstance(DateFormat.FULL).format(new Date(now - 2 * DAY));
      assertShows(screen, "Call Recorder", "[Search]", "[Select contacts]", "[Auto delete]",
            today, "Bob\n222\nNEW", before, "333\n333", "Ann\n111");
      assertEquals(1, screen.split("NEW").length - 1);
   }
}
