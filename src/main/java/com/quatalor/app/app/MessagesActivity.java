/*
 * Shows the message list and switches to a new message screen.
 */
package com.quatalor.app.app;

import android.os.Bundle;

public class MessagesActivity extends BaseDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			addFragment(new MessagesListFragment(), false);
	}

    public void openNewMessage() {
        // Replaces the list instead of stacking on top of it.
        replaceFragment(new SendMessageFragment());
    }
}
