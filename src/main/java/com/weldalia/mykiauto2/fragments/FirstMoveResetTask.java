package com.weldalia.mykiauto2.fragments;

import java.util.TimerTask;

/**
 * This class represents a task to reset the 'firstMoveCheck'
 * boolean flag in the Tab1Fragment. It extends the TimerTask
 * class and provides a 'run' method that is called when the
 * task is executed.
 */
class FirstMoveResetTask extends TimerTask {
    // Final reference to the Tab1Fragment
    final Tab1Fragment tab1Fragment;

    // Constructor for the class
    FirstMoveResetTask(Tab1Fragment fragment) {
        // Assign the fragment to the Tab1Fragment field
        tab1Fragment = fragment;
    }

    // Override the run method of the TimerTask class
    @Override
    public void run() {
        // This writes the static field, so the stored fragment is not used and the reset applies
        // to every Tab1Fragment instance.
        try {
            // Set the firstMoveCheck boolean flag to false
            Tab1Fragment.firstMoveCheck = false;
        } catch (Exception ignored) { // Ignore any exceptions thrown
        }
    }
}
