/*
 * Declares a screen that adds nothing to what BaseActivity supplies.
 */
package com.w38s;

public class TransactionsActivity extends BaseActivity {
}
