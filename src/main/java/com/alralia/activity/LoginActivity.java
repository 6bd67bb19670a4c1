package com.alralia.activity;

import app.family.FamilySelectorActivity;

/**
 * Legacy login screen. FamilySelectorActivity only tests for it, to keep the family selector
 * hidden there.
 */
public class LoginActivity extends FamilySelectorActivity {
}
