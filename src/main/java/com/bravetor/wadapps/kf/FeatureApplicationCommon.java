/*
 * Base for applications that wrap a kernel Feature: it maps the feature's four states onto the
 * application's three and stops the feature through its module.
 */
package com.bravetor.wadapps.kf;

import ej.kf.Feature;
import ej.wadapps.admin.Application;

/**
 * Application of a kernel feature.
 */
public abstract class FeatureApplicationCommon extends ModuleApplication<Feature> {

	FeatureApplicationCommon(Feature feature) {
		super(feature);
	}

	/**
	 * A stopped feature is an installed application.
	 */
	static Application.State convert(Feature.State state) {
		// A null state makes the switch throw NullPointerException.
		switch (state) {
		case STARTED:
			return Application.State.STARTED;
		case UNINSTALLED:
			return Application.State.UNINSTALLED;
		// INSTALLED and STOPPED both end up here.
		default:
			return Application.State.INSTALLED;
		}
	}

	void stopFeature() {
		getModule().stop();
	}
}
