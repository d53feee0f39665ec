package com.dranemex.engine;

import android.content.Intent;

/** Receives the activity results that Native forwards. */
public interface ActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
