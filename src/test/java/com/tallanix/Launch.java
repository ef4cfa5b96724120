/*
 * Builds the main activity under Robolectric, lets its main looper run, and prints the visible
 * texts of the window's view tree, depth first; an empty field prints its hint in brackets.
 */
package com.tallanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, against the backend at R.string.baseurl, and
 * prints the texts on the screen once the startup chain has gone as far as it can. Not a test:
 * run it with mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Activity main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		// The 50 rounds give 5 s of looper time, 100 ms each, and about 2.5 s of real time from
		// the 50 ms sleeps. The sleeps let threads off the main looper run, so that work they post
		// has time to arrive.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		System.out.println("--- screen ---");
		print(main.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view ends the walk for its whole subtree, even if its children are marked
		// visible.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text with a null hint prints nothing, and an empty hint prints "[]".
			if (text.getText().length() > 0)
				System.out.println(text.getText());
			else if (text.getHint() != null)
				System.out.println("[" + text.getHint() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
