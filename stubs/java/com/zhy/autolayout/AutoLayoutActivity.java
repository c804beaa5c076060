package com.zhy.autolayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for AutoLayout's base activity (com.zhy:autolayout, not served by any registry). The
 * library scales layouts to the screen; here it is a plain AppCompatActivity.
 */
public class AutoLayoutActivity extends AppCompatActivity {
}
