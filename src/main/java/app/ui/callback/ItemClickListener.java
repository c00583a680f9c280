/*
 * Callback for short and long clicks on the item at a position.
 */
package app.ui.callback;

import android.view.View;

public interface ItemClickListener {

    void onItemClick(View v, int pos);

    void onItemLongClick(View v, int pos);

}
