// Stand-in for the GCloud lifecycle dispatcher: holds observers created by class name and
// forwards each activity lifecycle call to them.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one shared Instance whose observers are created by class name through their no-argument
 * constructor, at most once per name, and forwards each lifecycle call to every held observer in
 * the order they were added.
 */
public class GCloudAppLifecycle {

    /** What an observer named in addObserverByName implements. */
    public interface Observer {
        void onCreate(Activity activity, Bundle savedInstanceState);
        void onStart();
        void onResume();
        void onPause();
        void onStop();
        void onDestroy();
        void onRestart();
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void onNewIntent(Intent intent);
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    private final List<Observer> observers = new ArrayList<Observer>();

    /** Creates and holds the named observer once; a name already held or a missing class is skipped. */
    public void addObserverByName(String className) {
        for (Observer o : observers) {
            if (o.getClass().getName().equals(className)) return;
        }
        try {
            observers.add((Observer) Class.forName(className).getDeclaredConstructor().newInstance());
            Log.i("GCloudAppLifecycle", "observer added: " + className);
        } catch (Exception e) {
            Log.i("GCloudAppLifecycle", "observer skipped: " + className + " (" + e + ")");
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for (Observer o : observers) o.onCreate(activity, savedInstanceState);
    }

    public void onStart() {
        for (Observer o : observers) o.onStart();
    }

    public void onResume() {
        for (Observer o : observers) o.onResume();
    }

    public void onPause() {
        for (Observer o : observers) o.onPause();
    }

    public void onStop() {
        for (Observer o : observers) o.onStop();
    }

    public void onDestroy() {
        for (Observer o : observers) o.onDestroy();
    }

    public void onRestart() {
        for (Observer o : observers) o.onRestart();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Observer o : observers) o.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        for (Observer o : observers) o.onNewIntent(intent);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Observer o : observers) o.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
