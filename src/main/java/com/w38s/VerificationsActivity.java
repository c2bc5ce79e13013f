/*
 * A screen class with no members beyond those BaseActivity provides.
 */
package com.w38s;

public class VerificationsActivity extends BaseActivity {
}
