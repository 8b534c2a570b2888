/*
 * Declares a FragmentActivity subclass that adds no behavior beyond its superclass.
 */
package com.solroria.edu_travel;

import android.support.v4.app.FragmentActivity;

public class main_activity extends FragmentActivity {
}
