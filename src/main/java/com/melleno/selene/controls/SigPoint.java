/*
 * Holds one captured signature point: its x and y position and which SIGSTATE it was recorded in,
 * all fixed at construction.
 */
package com.melleno.selene.controls;

public class SigPoint {
	public SigPoint(float X, float Y, SIGSTATE State) {
		x = X;
		y = Y;
		state = State;
	}

	public enum SIGSTATE {
		UP, MOVE, DOWN, CLICK
	}
	private SIGSTATE state;

	float x = 0, y = 0;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public SIGSTATE getState() {
		return state;
	}
}
