package com.telmerel.app.route;

import com.telmerel.app.MyApplication;

// SKELETON: filled in by the neighbours work.
public class CORRoutingHelper {

	public CORRoutingHelper(MyApplication application) {
	}
}
