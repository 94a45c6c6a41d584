/*
 * Answer of reportGeoPosition: the list Jackson reads from "neighbours", or an error.
 */
package com.telmerel.app.data.ar;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.telmerel.app.data.apiresponses.ErrorContainer;
import com.telmerel.app.data.errors.AuthError;

import java.util.List;

/**
 * The other users' last positions, as the server answers a reported position.
 */
public class Neighbours extends ErrorContainer<AuthError> {

	@JsonProperty("neighbours")
	private List<Neighbour> neighbours;

	public List<Neighbour> getNeighbours() {
		return neighbours;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" when the answer had no list, instead of throwing.
		return String.valueOf(neighbours);
	}
}
