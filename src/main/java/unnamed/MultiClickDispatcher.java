/*
 * Click listener that forwards each click to every listener in the owner's r collection, in
 * iteration order, and then calls the owner's e(false, false).
 */
package unnamed;

import android.view.View;

import java.util.Iterator;

public final class MultiClickDispatcher implements View.OnClickListener {
    public final com.google.android.material.datepicker.e owner;

    public MultiClickDispatcher(com.google.android.material.datepicker.e owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        com.google.android.material.datepicker.e picker = this.owner;
        Iterator iterator = picker.r.iterator();

        while(iterator.hasNext()) {
            ((View.OnClickListener)iterator.next()).onClick(view);
        }

        // Reached only after every forwarded listener returns without throwing.
        picker.e(false, false);
    }
}
