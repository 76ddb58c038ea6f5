/*
 * Defines a note that counts as relevant only when the "hue" binding exists and is active, and
 * getNumOfGroups reports zero groups.
 */
package com.belvelor.control.bindings.hue;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.customer.Note;

public class HUENoGroupsNote extends Note {
    public HUENoGroupsNote(IContext context) {
        super(context, "hue_no_groups", R.string.note_hue_no_groups);
    }

    @Override
    public boolean isRelevant() {
        IBinding hueBinding = mContext.getBindingFactory().getBinding("hue", mContext);
        // getNumOfGroups also returns 0 when no bridge is selected, so the note appears then too.
        return (hueBinding != null &&
                hueBinding.isActive() &&
                HUEManager.getInstance(mContext).getNumOfGroups() == 0);
    }
}
