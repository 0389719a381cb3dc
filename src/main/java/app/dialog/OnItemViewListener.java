/*
 * Callback that receives a clicked view and its list position.
 */
package app.dialog;

import android.view.View;

public interface OnItemViewListener {

    void onItemView(View view, int position);

}
