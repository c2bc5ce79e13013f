/*
 * A screen with no behaviour beyond BaseActivity's session and context setup.
 */
package com.w38s;

public class HomeActivity extends BaseActivity {
}
