/*
 * Sorts opening times by weekday in ascending order but puts weekday 0 after all the others, so
 * weekdays 0, 3, 1 sort to 1, 3, 0.
 */
package uk.co.calreno.letyano.lib;

import java.util.Comparator;

import uk.co.calreno.letyano.models.SurveyModels.OpeningTime;

public class OpeningTimeComparator implements Comparator<OpeningTime>{

	  public int compare(OpeningTime t1, OpeningTime t2) {
	      if (t1.weekday == 0 && t2.weekday != 0) {
	          return 1;
	      } else if (t2.weekday == 0 && t1.weekday != 0) {
	          return -1;
	      } else {
	          // Two zeros, or two non-zero days, fall through to the plain numeric comparison.
	          return t1.weekday.compareTo(t2.weekday);
	      }
	  }
}
