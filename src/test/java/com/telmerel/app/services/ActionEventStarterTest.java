/*
 * Tests ActionEventStarter through an anonymous subclass whose action only counts runs. The
 * initializer registers three events and passes true for surface_changed, the consumed event. Each
 * test gets a fresh instance, so runs starts at zero.
 */
package com.telmerel.app.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rule CameraFragment's camera start rests on: the action runs only once every event is
 * called, and the consumed event (surface changed) must be raised again before it runs again.
 */
public class ActionEventStarterTest {

	private int runs;

	private final ActionEventStarter starter = new ActionEventStarter() {
		{
			registerEvent("resume");
			registerEvent("surface_created");
			// The true flag marks this event as the one a run consumes.
			registerEvent("surface_changed", true);
		}

		@Override
		public void action() {
			runs++;
		}
	};

	@Test
	public void actionRunsOnlyWhenEveryEventIsCalled() {
		starter.callEvent("resume");
		starter.callEvent("surface_changed");
		assertEquals(0, runs);
		starter.callEvent("surface_created");
		// The third event completes the set, so the action runs once.
		assertEquals(1, runs);
		// paused: the un-called resume event blocks the next run until it is called again
		starter.unCallEvent("resume");
		starter.callEvent("surface_changed");
		// surface_changed is raised again, but resume is un-called, so the action waits.
		assertEquals(1, runs);
		starter.callEvent("resume");
		assertEquals(2, runs);
	}

	@Test
	public void consumedEventMustBeRaisedAgain() {
		starter.callEvent("resume");
		starter.callEvent("surface_created");
		starter.callEvent("surface_changed");
		assertEquals(1, runs);
		// surface recreated: created comes before changed, and the camera starts once, on changed
		starter.unCallEvent("surface_created");
		starter.callEvent("surface_created");
		starter.callEvent("resume");
		// surface_changed was consumed by the first run, so raising the other two does not start
		// the action.
		assertEquals(1, runs);
		starter.callEvent("surface_changed");
		assertEquals(2, runs);
	}
}
