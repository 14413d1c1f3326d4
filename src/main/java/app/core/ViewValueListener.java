/*
 * Callback contract that reports a view's new alpha as a float or its new index as an int.
 */
package app.core;

import android.view.View;

public interface ViewValueListener {

    void onAlphaChanged(View view, float alpha);

    void onIndexChanged(View view, int index);
}
