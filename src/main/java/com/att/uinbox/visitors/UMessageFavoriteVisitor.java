/*
 * Applies a message's current favourite flag to local storage and to the server. Every typed visit
 * delegates to one private visit(IUMessage), which first writes the flag to MBox. Unless the
 * message is marked system-deleted, it then sends the same state through MetaswitchUtils. Any
 * exception is caught and logged. SMS and MMS visits return the default response, while voice
 * visits return null.
 */
package com.att.uinbox.visitors;

import com.att.interfaces.IUMessageVisitor;
import com.att.interfaces.IVisitObserver;
import com.att.interfaces.IVisitorResponse;
import com.att.logger.Log;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.messagetypes.UCallLogMessage;
import com.att.uinbox.messagetypes.UMmsMessage;
import com.att.uinbox.messagetypes.USmsMessage;
import com.att.uinbox.messagetypes.UVideoMessage;
import com.att.uinbox.messagetypes.UVoiceMessage;
import com.att.uinbox.protocol.MetaswitchUtils;

public class UMessageFavoriteVisitor implements IUMessageVisitor
{
   private static final String TAG = "UMessageFavoriteVisitor";

   public UMessageFavoriteVisitor()
   {

   }

   @Override
   public IVisitorResponse visit(USmsMessage message, IVisitObserver favoriteObserver)
   {
      visit(message);
      return IVisitorResponse.defaultVisitorResponse;
   }

   @Override
   public IVisitorResponse visit(UMmsMessage message, IVisitObserver favoriteObserver)
   {
      visit(message);
      return IVisitorResponse.defaultVisitorResponse;
   }

   @Override
   public IVisitorResponse visit(UVoiceMessage message, IVisitObserver favoriteObserver)
   {
      visit(message);
      return null;
   }

   @Override
   public void visit(UCallLogMessage message, IVisitObserver favoriteObserver)
   {
      visit(message);
   }

   @Override
   public void visit(UVideoMessage message, IVisitObserver favoriteObserver)
   {
      visit(message);
   }
   
   private void visit(IUMessage message)
   {
      Log.d(TAG, "Update favorite");
      MBox mbox = MBox.getInstance();
      // The flag is copied from the message as it stands; the visitor does not toggle it.
      boolean isFavorite = message.isFavourite();
      long messageId = message.getId();

      Log.i(TAG, "messageId = " + messageId + " favorite state = " + isFavorite);
      try
      {
         mbox.markAsFavourite(messageId, isFavorite);

         // The local update runs first, so if the server update fails, the local favourite state
         // has already changed.
         if (!message.isSystemDeleted())
            /* No need to set for the system delete messages */
            MetaswitchUtils.setMessagesFavoriteState(new IUMessage[] { message });
      }
      catch (Exception ex)
      {
         // Exceptions from either update are swallowed here, so callers cannot tell whether the
         // update succeeded.
         Log.e(TAG, ex);
      }
   }
}
