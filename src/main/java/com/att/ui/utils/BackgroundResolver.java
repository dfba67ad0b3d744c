/*
 * Assigns each conversation participant a balloon background from a fixed set of ten drawables.
 * The constructor normalizes recipients and sender to E.164 through ContactUtils and numbers them
 * in order, with the sender appended last unless already among the recipients;
 * getBackgroundForSender normalizes the address the same way and maps its number onto the ten
 * drawables by modulo.
 */
package com.att.ui.utils;

import android.content.Context;

import com.att.android.mobile.attmessages.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BackgroundResolver {

    private final int[] SHORT_BG = new int[]{R.drawable.balloon_background_1,R.drawable.balloon_background_2,R.drawable.balloon_background_3,R.drawable.balloon_background_4,R.drawable.balloon_background_5,R.drawable.balloon_background_6,R.drawable.balloon_background_7,R.drawable.balloon_background_8,R.drawable.balloon_background_9,R.drawable.balloon_background_10};
    private HashMap<String,Integer> backgrounds = new HashMap<String,Integer>();
    public BackgroundResolver(Context context, String phoneLookupPairs,
            String[] recipients, String sender) {

        List<String> recipentsList = new Vector<String>();
        // Null recipients are skipped, so indexes count only non-null entries.
        for(int i = 0; i < recipients.length; i++){
            if(recipients[i]!= null)
                recipentsList.add(ContactUtils.convertNumberToE164(recipients[i], true));
        }
        
        sender = ContactUtils.convertNumberToE164(sender, true);
        if (!recipentsList.contains(sender))
            recipentsList.add(sender);

        // If one normalized number appears twice, put keeps the later index.
        for(int i = 0; i< recipentsList.size(); i++){
            backgrounds.put(recipentsList.get(i), i);
        }
    }

    public int getBackgroundForSender(String address, boolean isLongBubble) {
        
        int index = 0;
        String conNum = ContactUtils.convertNumberToE164(address, true);
        // Unknown addresses fall back to index 0; for example index 12 gives 12 % 10 = 2, the
        // third drawable.
        if (backgrounds.containsKey(conNum)) {
            index = backgrounds.get(conNum);

        }
        
        return SHORT_BG[index % 10];

    }
}
