package com.calvirix;

import android.support.v4.app.FragmentActivity;

public class ChatHeadDetailActivity extends FragmentActivity {
}
