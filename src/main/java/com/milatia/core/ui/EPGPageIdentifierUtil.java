/*
 * Splits an electronic programme guide grid into fixed-size pages of time slots and channels, and
 * places a current-time line on a page. Time pages start at 0-based slot offsets, while channel
 * pages are numbered from 1. The current-time helpers read the device's default time zone through
 * the Date hour and minute getters.
 */
package com.milatia.core.ui;

import com.milatia.core.epg.EPGPageIdentifier;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EPGPageIdentifierUtil
{
   /**
    * Rounds slotCount down to a multiple of the page width: 13 slots with 6 visible gives 12. A
    * width of zero throws ArithmeticException.
    */
   public static int getStartTime(final int slotCount, final int numberOfVisibleSlots)
   {
      return slotCount - (slotCount % numberOfVisibleSlots);
   }

   public static int getEndTime(final int slotCount, final int numberOfVisibleSlots)
   {
      return getStartTime(slotCount, numberOfVisibleSlots) + numberOfVisibleSlots;
   }

   // Channel numbers are 1-based; returns the first channel of the page containing channelIndex.
   public static int getStartChannel(final int channelIndex, final int numberOfVisibleChannels) {
      int startChannelNo = 0;
      // Exact multiples need their own branch. For channel 10 with 5 visible, (10/5 - 1)*5 = 5,
      // then the increment gives 6, so the page is 6–10. For channel 7, 7 - 2 = 5, which also
      // gives 6.
      if ( (channelIndex % numberOfVisibleChannels) == 0 ) {
         startChannelNo = (channelIndex / numberOfVisibleChannels - 1) * numberOfVisibleChannels;
      } else {
         startChannelNo = channelIndex - (channelIndex % numberOfVisibleChannels);
      }
      startChannelNo++;
      return startChannelNo;
   }

   public static int getEndChannel(final int channelIndex, final int numberOfVisibleChannels) {
      return EPGPageIdentifierUtil.getStartChannel(channelIndex, numberOfVisibleChannels)
                       + numberOfVisibleChannels - 1;
   }


   /**
    * True only when the page's date string matches today's yyyy-MM-dd and the current hour is in
    * [start, end). The start and end strings must parse as integers.
    */
   public static boolean containsTimeLine( EPGPageIdentifier pageIdentifier) {
      final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
      final Date currentTime = new Date();
      final String currentDate = sdf.format(currentTime);
      final int currentHour = currentTime.getHours();
      if ( pageIdentifier.getDate().equalsIgnoreCase(currentDate)) {
         return (Integer.parseInt(pageIdentifier.getStartTime()) <= currentHour) && (Integer.parseInt(pageIdentifier.getEndTime()) > currentHour);
      }
      return false;
   }

   /**
    * For example, 14:25 with baseHour 12 gives 2*60 + 25 = 145. The result is negative when the
    * current hour is before baseHour.
    */
   public static int timeLineLeftMarginMinute( final int baseHour) {
      final Date now = new Date();
      final int resultHour = now.getHours() - baseHour;
      final int resultMinute = now.getMinutes();
      return resultHour*60 + resultMinute;
   }
   public static int getCurrentTimeHour() {
      return new Date().getHours();
   }
}
